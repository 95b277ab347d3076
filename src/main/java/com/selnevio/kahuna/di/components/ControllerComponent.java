package com.selnevio.kahuna.di.components;

import com.selnevio.kahuna.di.ApplicationScope;
import com.selnevio.kahuna.di.modules.AppModule;
import com.selnevio.kahuna.di.modules.ControllerModule;
import com.selnevio.kahuna.notifications.Notifications;

import dagger.Component;

/**
 * This interface is used to perform dependency injection of Notifications.
 */
@ApplicationScope
@Component(modules = {AppModule.class, ControllerModule.class})
public interface ControllerComponent
{
    // The following injection methods are used to perform dependency injection on instances which use
    // "@Inject" to declare what they need.
    void inject(Notifications notifications);
}
