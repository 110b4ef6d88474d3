/*
 * Pair of Dagger modules for ReadersViewModel: BindsModule puts the view model into a map of
 * ViewModel bindings under its fully qualified class-name key, and KeyModule adds that same string
 * to a set of keys, so the two entries must stay identical.
 */
package ru.valvaria.jacarta_service.screens.readers;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.IntoSet;
import dagger.multibindings.StringKey;

public final class ReadersViewModel_HiltModules {
  private ReadersViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @StringKey("ru.valvaria.jacarta_service.screens.readers.ReadersViewModel")
    public abstract ViewModel binds(ReadersViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoSet
    public static String provide() {
      return "ru.valvaria.jacarta_service.screens.readers.ReadersViewModel";
    }
  }
}
