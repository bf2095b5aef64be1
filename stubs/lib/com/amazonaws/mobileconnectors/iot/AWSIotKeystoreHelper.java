// Stand-in for the AWS IoT Device SDK for Android (com.amazonaws.mobileconnectors.iot): loads the
// client keystore (PKCS12 data file) and checks that it holds the certificate id's key entry.
package com.amazonaws.mobileconnectors.iot;

import java.io.InputStream;
import java.security.KeyStore;

public class AWSIotKeystoreHelper {

    public static KeyStore getIotKeystore(String certId, InputStream keystoreStream, String keystorePassword) {
        try {
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            keyStore.load(keystoreStream, keystorePassword.toCharArray());
            if (!keyStore.isKeyEntry(certId)) {
                throw new IllegalArgumentException("Keystore holds no key for certificate id " + certId);
            }
            return keyStore;
        } catch (IllegalArgumentException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalArgumentException("Cannot read the IoT keystore", e);
        }
    }
}
