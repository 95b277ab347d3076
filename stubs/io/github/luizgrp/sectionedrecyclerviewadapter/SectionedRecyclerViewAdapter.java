/* Stand-in for SectionedRecyclerViewAdapter (luizgrp): a RecyclerView adapter that lays the
 * visible sections one after another, each with its header row and content rows. */
package io.github.luizgrp.sectionedrecyclerviewadapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class SectionedRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
  private final LinkedHashMap<String, Section> sections = new LinkedHashMap<>();
  private final List<Section> order = new ArrayList<>();

  public String addSection(Section section) {
    String tag = UUID.randomUUID().toString();
    sections.put(tag, section);
    order.add(section);
    return tag;
  }

  public Map<String, Section> getSectionsMap() {
    return sections;
  }

  @Override
  public int getItemCount() {
    int count = 0;
    for (Section section : order) {
      if (section.isVisible()) {
        count += section.getSectionItemsTotal();
      }
    }
    return count;
  }

  /** View type: section index * 2, plus 1 for a content row. */
  @Override
  public int getItemViewType(int position) {
    int[] at = locate(position);
    // The stub uses two view types per section; the real adapter reserves six per section, for
    // header, footer, item, loading, failed and empty rows.
    return at[0] * 2 + (at[1] < 0 ? 0 : 1);
  }

  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    Section section = order.get(viewType / 2);
    boolean header = viewType % 2 == 0;
    View view = LayoutInflater.from(parent.getContext())
      .inflate(header ? section.getHeaderResourceId() : section.getItemResourceId(), parent, false);
    return header ? section.getHeaderViewHolder(view) : section.getItemViewHolder(view);
  }

  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
    int[] at = locate(position);
    Section section = order.get(at[0]);
    if (at[1] < 0) {
      section.onBindHeaderViewHolder(holder);
    } else {
      section.onBindItemViewHolder(holder, at[1]);
    }
  }

  /** Section index and the position inside its content (-1 for its header) of a list position. */
  private int[] locate(int position) {
    int start = 0;
    for (int i = 0; i < order.size(); i++) {
      Section section = order.get(i);
      if (!section.isVisible()) {
        continue;
      }
      int total = section.getSectionItemsTotal();
      if (position < start + total) {
        int offset = position - start - (section.hasHeader() ? 1 : 0);
        return new int[] {i, offset};
      }
      start += total;
    }
    throw new IndexOutOfBoundsException("Invalid position " + position);
  }
}
