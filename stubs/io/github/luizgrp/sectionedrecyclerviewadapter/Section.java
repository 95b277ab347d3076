/* Stand-in for SectionedRecyclerViewAdapter (luizgrp): one section, an optional header row
 * followed by its content rows; hidden sections take no rows. */
package io.github.luizgrp.sectionedrecyclerviewadapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public abstract class Section {
  private final SectionParameters parameters;
  private boolean visible = true;

  public Section(SectionParameters parameters) {
    this.parameters = parameters;
  }

  public final boolean isVisible() {
    return visible;
  }

  public final void setVisible(boolean visible) {
    this.visible = visible;
  }

  public final boolean hasHeader() {
    return parameters.headerResourceId != null;
  }

  public final int getItemResourceId() {
    return parameters.itemResourceId;
  }

  public final Integer getHeaderResourceId() {
    return parameters.headerResourceId;
  }

  /** Rows taken in the list: the header (if any) plus the content items. */
  public final int getSectionItemsTotal() {
    // No footer or loading/failed rows here, unlike the library, which counts them.
    return (hasHeader() ? 1 : 0) + getContentItemsTotal();
  }

  public abstract int getContentItemsTotal();

  public abstract RecyclerView.ViewHolder getItemViewHolder(View view);

  public abstract void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position);

  public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
    return new RecyclerView.ViewHolder(view) { };
  }

  public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder) {
  }
}
