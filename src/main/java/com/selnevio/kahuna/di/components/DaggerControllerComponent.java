package com.selnevio.kahuna.di.components;

import com.selnevio.kahuna.di.modules.AppModule;
import com.selnevio.kahuna.di.modules.ControllerModule;
import com.selnevio.kahuna.notifications.Notifications;

import dagger.internal.MembersInjectors;
import dagger.internal.Preconditions;

public final class DaggerControllerComponent implements ControllerComponent {
  private DaggerControllerComponent(Builder builder) {
    assert builder != null;
  }

  public static Builder builder() {
    return new Builder();
  }

  /**
   * Same as builder().build(). This works because no module instance is required.
   */
  public static ControllerComponent create() {
    return builder().build();
  }

  @Override
  public void inject(Notifications notifications) {
    // Notifications receives nothing here: the no-op injector leaves all of its fields as they
    // were.
    MembersInjectors.<Notifications>noOp().injectMembers(notifications);
  }

  public static final class Builder {
    private Builder() {}

    public ControllerComponent build() {
      return new DaggerControllerComponent(this);
    }

    /**
     * @deprecated This module is declared, but an instance is not used in the component. This method is a no-op.
     */
    @Deprecated
    public Builder appModule(AppModule appModule) {
      // The argument is still null-checked even though it is discarded, so passing null throws
      // rather than being ignored.
      Preconditions.checkNotNull(appModule);
      return this;
    }

    /**
     * @deprecated This module is declared, but an instance is not used in the component. This method is a no-op.
     */
    @Deprecated
    public Builder controllerModule(ControllerModule controllerModule) {
      // Same as appModule: null throws, and any other value has no effect on the component.
      Preconditions.checkNotNull(controllerModule);
      return this;
    }
  }
}
