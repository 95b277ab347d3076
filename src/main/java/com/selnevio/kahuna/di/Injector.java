/*
 * Keeps the app's two dependency injection components in the single enum constant INSTANCE, so any
 * class can reach them without passing references around; each getter returns null until its
 * setter has run, and a later set replaces the earlier component.
 */
package com.selnevio.kahuna.di;

import com.selnevio.kahuna.di.components.AppComponent;
import com.selnevio.kahuna.di.components.ControllerComponent;

// The Injector enum is a singleton to store the AppComponent and ControllerComponent.
public enum Injector
{
    INSTANCE;

    AppComponent applicationComponent;
    ControllerComponent controllerComponent;

    public void setAppComponent(AppComponent appComponent)
    {
        this.applicationComponent = appComponent;
    }

    public AppComponent getAppComponent()
    {
        return applicationComponent;
    }

    public void setControllerComponent(ControllerComponent controllerComponent)
    {
        this.controllerComponent = controllerComponent;
    }

    public ControllerComponent getControllerComponent()
    {
        return controllerComponent;
    }
}
