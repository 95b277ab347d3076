package com.selnevio.kahuna.di;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import javax.inject.Scope;

// The ApplicationScope is used to restrict the lifetime of the dependency to the lifetime of the
// Application.
@Scope
@Retention(RetentionPolicy.CLASS)
public @interface ApplicationScope
{
}
