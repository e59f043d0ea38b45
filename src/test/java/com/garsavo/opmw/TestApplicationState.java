package com.garsavo.opmw;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.SubscriberMethod;
import org.greenrobot.eventbus.meta.SubscriberInfo;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * The application under Robolectric (it picks Test + the manifest's class by name). Before the app
 * starts it puts in what a device has and Robolectric lacks:
 * - an "AndroidKeyStore" (in memory) for the master key of the content encryption, which else falls
 *   back to the native RC4 library that is not there;
 * - a default handler for uncaught exceptions, so that one on a library thread (Firebase's session
 *   service, which Robolectric binds to nothing) is logged instead of ending the test JVM through
 *   Crashlytics' handler;
 * - an EventBus that calls subscribers as ART does (eventBus()).
 */
public class TestApplicationState extends ApplicationState {
    static {
        if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(new KeyStoreProvider());
        if (Thread.getDefaultUncaughtExceptionHandler() == null) {
            Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
                System.err.println("Uncaught in " + thread.getName());
                e.printStackTrace();
            });
        }
    }

    /**
     * ART's reflection calls a public method of a class that is not public (the app's anonymous subscribers, such
     * as the UI download dialog's progress listener); the JVM refuses, and EventBus then throws in the poster
     * (the download, which fails). This bus finds such subscribers' methods and makes them callable.
     */
    public static EventBus eventBus() {
        return EventBus.builder().addIndex(c -> Modifier.isPublic(c.getModifiers()) ? null : new SubscriberInfo() {
            public Class<?> getSubscriberClass() { return c; }
            public SubscriberInfo getSuperSubscriberInfo() { return null; }
            public boolean shouldCheckSuperclass() { return true; }
            public SubscriberMethod[] getSubscriberMethods() {
                List<SubscriberMethod> found = new ArrayList<>();
                for (Method m : c.getDeclaredMethods()) {
                    Subscribe s = m.getAnnotation(Subscribe.class);
                    if (s == null || !Modifier.isPublic(m.getModifiers()) || m.getParameterCount() != 1) continue;
                    m.setAccessible(true);
                    found.add(new SubscriberMethod(m, m.getParameterTypes()[0], s.threadMode(), s.priority(), s.sticky()));
                }
                return found.toArray(new SubscriberMethod[0]);
            }
        }).build();
    }

    /** Stands in for Android's key store provider: AES keys by alias, made by its KeyGenerator. */
    public static class KeyStoreProvider extends Provider {
        static final Map<String, Key> KEYS = new ConcurrentHashMap<>();

        public KeyStoreProvider() {
            super("AndroidKeyStore", "1.0", "in-memory Android key store for tests");
            put("KeyStore.AndroidKeyStore", Store.class.getName());
            put("KeyGenerator.AES", Generator.class.getName());
        }
    }

    public static class Store extends KeyStoreSpi {
        public Key engineGetKey(String alias, char[] password) { return KeyStoreProvider.KEYS.get(alias); }
        public Certificate[] engineGetCertificateChain(String alias) { return null; }
        public Certificate engineGetCertificate(String alias) { return null; }
        public Date engineGetCreationDate(String alias) { return new Date(); }
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) { KeyStoreProvider.KEYS.put(alias, key); }
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { throw new UnsupportedOperationException(); }
        public void engineSetCertificateEntry(String alias, Certificate cert) { throw new UnsupportedOperationException(); }
        public void engineDeleteEntry(String alias) { KeyStoreProvider.KEYS.remove(alias); }
        public Enumeration<String> engineAliases() { return Collections.enumeration(new ArrayList<>(KeyStoreProvider.KEYS.keySet())); }
        public boolean engineContainsAlias(String alias) { return KeyStoreProvider.KEYS.containsKey(alias); }
        public int engineSize() { return KeyStoreProvider.KEYS.size(); }
        public boolean engineIsKeyEntry(String alias) { return KeyStoreProvider.KEYS.containsKey(alias); }
        public boolean engineIsCertificateEntry(String alias) { return false; }
        public String engineGetCertificateAlias(Certificate cert) { return null; }
        public void engineStore(OutputStream stream, char[] password) { }
        public void engineLoad(InputStream stream, char[] password) { }
    }

    /** Takes the alias and size from the KeyGenParameterSpec the caller passes. */
    public static class Generator extends KeyGeneratorSpi {
        private String alias;
        private int size = 256;

        protected void engineInit(SecureRandom random) { }
        protected void engineInit(int keySize, SecureRandom random) { size = keySize; }
        protected void engineInit(AlgorithmParameterSpec spec, SecureRandom random) {
            android.security.keystore.KeyGenParameterSpec s = (android.security.keystore.KeyGenParameterSpec) spec;
            alias = s.getKeystoreAlias();
            if (s.getKeySize() > 0) size = s.getKeySize();
        }
        protected SecretKey engineGenerateKey() {
            byte[] bytes = new byte[size / 8];
            new SecureRandom().nextBytes(bytes);
            SecretKey key = new SecretKeySpec(bytes, "AES");
            if (alias != null) KeyStoreProvider.KEYS.put(alias, key);
            return key;
        }
    }
}
