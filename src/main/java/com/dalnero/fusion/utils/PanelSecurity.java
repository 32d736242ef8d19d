/*
 * Checks server responses that may come wrapped in a signed envelope, verifying a SHA256withRSA
 * signature against a panel public key and returning the inner JSON. Encrypted envelopes are
 * decrypted with AES-256-GCM using a per-device 32-byte transport key. That key is stored in
 * SharedPreferences only after being encrypted with an RSA pair kept in AndroidKeyStore.
 * encryptTransportKeyForPanel sends the same key to the panel under the panel public key with
 * RSA-OAEP. The panel key is parsed once and cached behind double-checked locking, and newNonce
 * makes the random value that unwrapIfSigned compares against the envelope's nonce when it is
 * passed as expectedNonce.
 */
package com.dalnero.fusion.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

public final class PanelSecurity {

    private static final String PREFS = "AppPrefs";
    /**
     * Preference key in "AppPrefs" that holds the transport key as RSA-wrapped bytes in standard
     * base64; the raw 32 bytes are never written here.
     */
    private static final String PREF_TK_WRAPPED = "transport_key_wrapped_b64";

    private static final String KS = "AndroidKeyStore";
    /**
     * Alias shared by ensureWrapKeyPairExists, wrapWithKeystore and unwrapWithKeystore; under a
     * different alias a new pair is generated, and a blob already stored under the old pair cannot
     * be unwrapped with it.
     */
    private static final String WRAP_ALIAS = "imperio_transport_wrap_v1";

    /**
     * Volatile so the unlocked fast-path read in getPublicKey sees a fully built key that another
     * thread published.
     */
    private static volatile PublicKey cachedPublicKey;

    private PanelSecurity() {
    }

    // Usa a chave pública vinda do código nativo; se indisponível, cai na chave embutida.
    private static String getPanelPublicKeyPem() {
        // Errors as well as exceptions from the native lookup are swallowed, so verification falls
        // back to the embedded PEM instead of failing.
        try {
            String injected = NativeSecrets.getPanelPublicKeyPemSafe();
            if (injected != null && !injected.isEmpty()) return injected;
        } catch (Throwable ignored) {
        }
        // Embedded fallback; getPublicKey strips the header, footer and whitespace, then decodes
        // the body as X.509 SubjectPublicKeyInfo.
        return "-----BEGIN PUBLIC KEY-----\n" +
                "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAxS5rATCrC1NxHXb54noY\n" +
                "R7Dp8147gnMiF9qKlUrJKigs8htKPzgLS2JZrfoLEgxupKoERQUM6LF+wODde5AR\n" +
                "HEz8/1k82QJM5ISjTYu7IaVCqqttpTwxJTictgiT56IOK2jSuKcGZU+KabrCOxTx\n" +
                "8gySxv/OFf/DNasY+jd9R/apJ+cKbJFhESmaU9RD05S2CfmSovAQHP3GLWXkKWMy\n" +
                "FYIMI+yNd/YddwxzR415LSUHvNIeHv004Ymwe6WvTGmDxyockhJnn8egiRvtQstE\n" +
                "1rca5Wc1oWTi4xfsu/F/7s/IlbTymQnbmfv+R9roSpOs2TKrFHwzUkZCN2KNPZpY\n" +
                "nwIDAQAB\n" +
                "-----END PUBLIC KEY-----\n";
    }

    /**
     * 16 random bytes encode to 22 base64url characters with no padding.
     */
    public static String newNonce() {
        byte[] b = new byte[16];
        new SecureRandom().nextBytes(b);
        return base64UrlEncode(b);
    }

    /**
     * Se vier envelope assinado, valida nonce+assinatura e retorna o JSON interno (decifrando se necessário).
     * Se não vier envelope, retorna o propio JSON.
     */
    public static JSONObject unwrapIfSigned(Context context, JSONObject maybeEnvelope, String endpointName, String expectedNonce) throws Exception {
        if (maybeEnvelope == null) throw new IllegalArgumentException("Resposta nula");
        if (context == null) throw new IllegalArgumentException("Context nulo");

        // Se não for envelope, responde direto
        if (!maybeEnvelope.has("sig")) return maybeEnvelope;

        // optString turns missing fields into "", so the emptiness checks below catch both absent
        // and empty values.
        String nonce = maybeEnvelope.optString("nonce", "");
        String sigB64 = maybeEnvelope.optString("sig", "");
        String enc = maybeEnvelope.optString("enc", "");

        if (sigB64.isEmpty() || nonce.isEmpty()) throw new SecurityException("Envelope inválido");
        // The nonce match is skipped when expectedNonce is null or empty; otherwise it must be
        // equal, e.g. expected "abc" against envelope "abd" throws before any signature work.
        if (expectedNonce != null && !expectedNonce.isEmpty() && !expectedNonce.equals(nonce)) {
            throw new SecurityException("Nonce não confere");
        }

        // Envelope assinado sem cifrar
        if (maybeEnvelope.has("payload_b64")) {
            String payloadB64 = maybeEnvelope.optString("payload_b64", "");
            if (payloadB64.isEmpty()) throw new SecurityException("Envelope inválido");

            // The signed text binds version tag, endpoint name and nonce to the payload string
            // exactly as received, so the same payload with another endpoint or nonce fails; e.g.
            // endpoint "login", nonce "n1", payload "P" gives "v1|login|n1|P".
            byte[] toSign = ("v1|" + endpointName + "|" + nonce + "|" + payloadB64).getBytes(StandardCharsets.UTF_8);
            byte[] sig = base64UrlDecode(sigB64);
            if (!verifyRs256(toSign, sig)) throw new SecurityException("Assinatura inválida");

            // Decoding and JSON parsing happen only after the signature has passed.
            String json = new String(base64UrlDecode(payloadB64), StandardCharsets.UTF_8);
            return new JSONObject(json);
        }

        // Envelope assinado + cifrado (A256GCM)
        if ("A256GCM".equalsIgnoreCase(enc) && maybeEnvelope.has("iv_b64") && maybeEnvelope.has("ct_b64") && maybeEnvelope.has("tag_b64")) {
            String ivB64 = maybeEnvelope.optString("iv_b64", "");
            String ctB64 = maybeEnvelope.optString("ct_b64", "");
            String tagB64 = maybeEnvelope.optString("tag_b64", "");

            if (ivB64.isEmpty() || ctB64.isEmpty() || tagB64.isEmpty()) throw new SecurityException("Envelope inválido");

            // The signature covers the iv, ciphertext and tag as their base64url strings, and it
            // is checked before the transport key is loaded; this string goes only to the
            // signature check, and decryptAesGcm receives no associated data.
            String aad = "v1|" + endpointName + "|" + nonce + "|enc|A256GCM|" + ivB64 + "|" + ctB64 + "|" + tagB64;
            byte[] toSign = aad.getBytes(StandardCharsets.UTF_8);
            byte[] sig = base64UrlDecode(sigB64);

            if (!verifyRs256(toSign, sig)) throw new SecurityException("Assinatura inválida");

            // If no stored key exists, or unwrapping does not yield 32 bytes, a fresh key is
            // generated here; data sealed under an earlier key then fails the GCM tag check and
            // doFinal throws.
            byte[] key32 = getOrCreateTransportKeyBytes(context);
            String plain = decryptAesGcm(key32, base64UrlDecode(ivB64), base64UrlDecode(ctB64), base64UrlDecode(tagB64));
            return new JSONObject(plain);
        }

        // Signed envelopes with neither payload_b64 nor a complete A256GCM field set are rejected
        // rather than returned as they are.
        throw new SecurityException("Envelope desconhecido");
    }

    private static boolean verifyRs256(byte[] data, byte[] signature) throws Exception {
        PublicKey pub = getPublicKey();
        Signature sig = Signature.getInstance("SHA256withRSA");
        sig.initVerify(pub);
        sig.update(data);
        return sig.verify(signature);
    }

    private static PublicKey getPublicKey() throws Exception {
        // The volatile is read once into a local; the re-check under the class lock stops two
        // threads from both parsing and assigning.
        PublicKey pub = cachedPublicKey;
        if (pub != null) return pub;
        synchronized (PanelSecurity.class) {
            if (cachedPublicKey != null) return cachedPublicKey;
            String pem = getPanelPublicKeyPem()
                    .replace("-----BEGIN PUBLIC KEY-----", "")
                    .replace("-----END PUBLIC KEY-----", "")
                    .replaceAll("\\s+", "");
            // Standard base64 here, not the URL-safe helpers, because PEM bodies use '+' and '/'.
            byte[] der = Base64.decode(pem, Base64.DEFAULT);
            X509EncodedKeySpec spec = new X509EncodedKeySpec(der);
            KeyFactory kf = KeyFactory.getInstance("RSA");
            cachedPublicKey = kf.generatePublic(spec);
            return cachedPublicKey;
        }
    }

    // ===== Base64URL =====
    private static String base64UrlEncode(byte[] raw) {
        // URL-safe alphabet without padding or line wraps, the format expected for nonce, sig and
        // the other envelope fields.
        return Base64.encodeToString(raw, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }
    /**
     * Android's Base64.decode throws IllegalArgumentException on malformed input, which
     * unwrapIfSigned lets propagate.
     */
    private static byte[] base64UrlDecode(String b64Url) {
        return Base64.decode(b64Url, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }

    // ===== Chave de transporte =====
    public static byte[] getOrCreateTransportKeyBytes(Context context) throws Exception {
        if (context == null) throw new IllegalArgumentException("context null");
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String wrappedB64 = prefs.getString(PREF_TK_WRAPPED, "");
        // Ensured before both branches because unwrap and wrap both load the pair by alias.
        ensureWrapKeyPairExists();

        if (wrappedB64 != null && !wrappedB64.isEmpty()) {
            // Decoded with the same standard-base64 NO_WRAP flags used when the value is written
            // below, not as base64url.
            byte[] wrapped = Base64.decode(wrappedB64, Base64.NO_WRAP);
            byte[] raw = unwrapWithKeystore(wrapped);
            // A result other than 32 bytes falls through to regeneration, which overwrites the
            // stored key; an exception from unwrapping propagates instead.
            if (raw != null && raw.length == 32) return raw;
        }

        byte[] raw = new byte[32];
        new SecureRandom().nextBytes(raw);
        byte[] wrapped = wrapWithKeystore(raw);
        // apply() writes to disk asynchronously, but later reads in this process already see the
        // new value.
        prefs.edit().putString(PREF_TK_WRAPPED, Base64.encodeToString(wrapped, Base64.NO_WRAP)).apply();
        return raw;
    }

    public static String encryptTransportKeyForPanel(Context context) throws Exception {
        // Whichever key getOrCreateTransportKeyBytes returns is sent; on a fresh install this call
        // is what creates and stores the key.
        byte[] tk = getOrCreateTransportKeyBytes(context);
        Cipher rsa = Cipher.getInstance("RSA/ECB/OAEPWithSHA-1AndMGF1Padding");
        rsa.init(Cipher.ENCRYPT_MODE, getPublicKey());
        byte[] enc = rsa.doFinal(tk);
        return base64UrlEncode(enc);
    }

    // ===== Wrap local (AndroidKeyStore RSA) =====
    private static void ensureWrapKeyPairExists() throws Exception {
        KeyStore ks = KeyStore.getInstance(KS);
        // A keystore must be loaded before it can be queried; AndroidKeyStore takes a null
        // parameter.
        ks.load(null);
        if (ks.containsAlias(WRAP_ALIAS)) return;

        KeyPairGenerator kpg = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, KS);
        // Properties are fixed when the key is generated; wrap and unwrap below use PKCS1 padding,
        // so that padding must stay allowed here or the keystore refuses those operations.
        KeyGenParameterSpec spec = new KeyGenParameterSpec.Builder(
                WRAP_ALIAS,
                KeyProperties.PURPOSE_DECRYPT | KeyProperties.PURPOSE_ENCRYPT)
                .setKeySize(2048)
                .setDigests(KeyProperties.DIGEST_SHA256, KeyProperties.DIGEST_SHA1)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_OAEP, KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1)
                .build();
        kpg.initialize(spec);
        kpg.generateKeyPair();
    }

    private static byte[] wrapWithKeystore(byte[] raw) throws Exception {
        KeyStore ks = KeyStore.getInstance(KS);
        ks.load(null);
        // Encryption needs only the public key from the alias certificate; the private key is used
        // only in unwrapWithKeystore.
        PublicKey pub = ks.getCertificate(WRAP_ALIAS).getPublicKey();

        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.ENCRYPT_MODE, pub);
        // With the 2048-bit pair, the 32-byte input becomes a 256-byte block.
        return rsa.doFinal(raw);
    }

    private static byte[] unwrapWithKeystore(byte[] wrapped) throws Exception {
        KeyStore ks = KeyStore.getInstance(KS);
        ks.load(null);
        // Null password because AndroidKeyStore entries are not password-protected.
        PrivateKey priv = (PrivateKey) ks.getKey(WRAP_ALIAS, null);

        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.DECRYPT_MODE, priv);
        return rsa.doFinal(wrapped);
    }

    // ===== AES-GCM decrypt =====
    private static String decryptAesGcm(byte[] key32, byte[] iv, byte[] ct, byte[] tag) throws Exception {
        // A 32-byte key selects AES-256, 12 bytes is the standard GCM IV size, and a 16-byte tag
        // matches the 128-bit tag length set below.
        if (key32 == null || key32.length != 32) throw new SecurityException("Chave AES inválida");
        if (iv == null || iv.length != 12) throw new SecurityException("IV inválido");
        if (tag == null || tag.length != 16) throw new SecurityException("TAG inválida");

        // Java AES/GCM espera ciphertext||tag
        byte[] ciphertextAndTag = new byte[ct.length + tag.length];
        // The tag is appended after the ciphertext, e.g. 40 bytes of ciphertext plus a 16-byte tag
        // make a 56-byte input.
        System.arraycopy(ct, 0, ciphertextAndTag, 0, ct.length);
        System.arraycopy(tag, 0, ciphertextAndTag, ct.length, tag.length);

        Cipher aes = Cipher.getInstance("AES/GCM/NoPadding");
        SecretKeySpec keySpec = new SecretKeySpec(key32, "AES");
        GCMParameterSpec gcmSpec = new GCMParameterSpec(128, iv);
        aes.init(Cipher.DECRYPT_MODE, keySpec, gcmSpec);

        // The tag is checked before any plaintext is returned; a mismatch throws
        // AEADBadTagException.
        byte[] plain = aes.doFinal(ciphertextAndTag);
        return new String(plain, StandardCharsets.UTF_8);
    }
}
