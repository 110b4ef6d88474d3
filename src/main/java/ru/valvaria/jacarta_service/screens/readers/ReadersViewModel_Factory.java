/*
 * Dagger factory returning a fresh ReadersViewModel from each get; create returns one shared
 * factory instance, created lazily the first time the nested holder class is touched.
 */
package ru.valvaria.jacarta_service.screens.readers;

import dagger.internal.Factory;

public final class ReadersViewModel_Factory implements Factory<ReadersViewModel> {
  @Override
  public ReadersViewModel get() {
    return newInstance();
  }

  public static ReadersViewModel_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static ReadersViewModel newInstance() {
    return new ReadersViewModel();
  }

  private static final class InstanceHolder {
    private static final ReadersViewModel_Factory INSTANCE = new ReadersViewModel_Factory();
  }
}
