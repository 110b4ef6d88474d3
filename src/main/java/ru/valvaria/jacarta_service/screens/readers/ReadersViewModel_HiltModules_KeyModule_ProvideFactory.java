/*
 * Dagger factory for the string that KeyModule provides; its single instance comes from a lazily
 * initialised holder class, and provide throws instead of letting a null from the module method
 * enter the key set.
 */
package ru.valvaria.jacarta_service.screens.readers;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class ReadersViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<String> {
  @Override
  public String get() {
    return provide();
  }

  public static ReadersViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static String provide() {
    return Preconditions.checkNotNullFromProvides(ReadersViewModel_HiltModules.KeyModule.provide());
  }

  private static final class InstanceHolder {
    private static final ReadersViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new ReadersViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
