/*
 * Dagger factory whose get builds a new BluetoothViewModel on every call, while create hands out
 * one shared factory held in a nested class that is initialised only on first use.
 */
package ru.valvaria.jacarta_service.screens.bluetooth;

import dagger.internal.Factory;

public final class BluetoothViewModel_Factory implements Factory<BluetoothViewModel> {
  @Override
  public BluetoothViewModel get() {
    return newInstance();
  }

  public static BluetoothViewModel_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static BluetoothViewModel newInstance() {
    return new BluetoothViewModel();
  }

  private static final class InstanceHolder {
    private static final BluetoothViewModel_Factory INSTANCE = new BluetoothViewModel_Factory();
  }
}
