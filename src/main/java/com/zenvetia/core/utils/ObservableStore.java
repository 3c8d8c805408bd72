/*
 * Two static slots, null until NativeBridgeHandler fills them, so readers must check for null
 * first.
 */
package com.zenvetia.core.utils;

import androidx.databinding.ObservableField;
import androidx.databinding.ObservableInt;

/**
 * The home province name and its id shared with the web pages; NativeBridgeHandler sets them.
 */
public class ObservableStore {
    public static ObservableField<String> province;
    public static ObservableInt provinceId;
}
