/*
 * Holds the observable list of TV devices for data-bound display, plus the binding that renders
 * each device with the list_item_tv layout.
 */
package com.selnevio.kahuna.tvConnect;

import com.connectsdk.device.ConnectableDevice;
import com.selnevio.kahuna.BR;
import com.selnevio.kahuna.R;

import me.tatarka.bindingcollectionadapter2.ItemBinding;
import me.tatarka.bindingcollectionadapter2.collections.DiffObservableList;

public class TvViewModel {

  public final DiffObservableList<ConnectableDevice> items = new DiffObservableList<ConnectableDevice>(new DiffObservableList.Callback<ConnectableDevice>() {
    @Override
    public boolean areItemsTheSame(ConnectableDevice oldTV, ConnectableDevice newTV) {
      // Both checks compare references, so a new ConnectableDevice object for the same TV counts
      // as a removal plus an insertion when the list is diffed.
      return oldTV == newTV;
    }

    @Override
    public boolean areContentsTheSame(ConnectableDevice oldTV, ConnectableDevice newTV) {
      return oldTV == newTV;
    }
  });

  public final ItemBinding<ConnectableDevice> itemBinding = ItemBinding.of(BR.item, R.layout.list_item_tv);

}
