package com.gardaza.pi3contract;

public final class R {
    private R() {}
}
