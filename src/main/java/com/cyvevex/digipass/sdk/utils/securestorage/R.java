package com.cyvevex.digipass.sdk.utils.securestorage;

public final class R {

    private R() {
    }

}
