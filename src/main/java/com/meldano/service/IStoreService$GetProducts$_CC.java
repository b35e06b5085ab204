package com.meldano.service;

import com.android.tools.r8.annotations.SynthesizedClassV2;

import java.util.List;

@SynthesizedClassV2(kind = 7, versionHash = "5e5398f0546d1d7afd62641edb14d82894f11ddc41bce363a0c8d0dac82c9c5a")
public final class IStoreService$GetProducts$_CC {
    /**
     * Forwards an untyped done call to done(List); a non-List argument throws ClassCastException.
     */
    public static void $default$done(IStoreService.GetProducts getProducts, Object obj) {
        getProducts.done((List) obj);
    }
}
