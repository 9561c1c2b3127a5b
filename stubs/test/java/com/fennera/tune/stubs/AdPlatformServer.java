/*
 * Stand-in for the ad platform's HTTPS servers, which can't be had here: one local okhttp3
 * MockWebServer that is an HTTPS tunnel proxy, with a certificate for the platform's hosts.
 * Starting it points the https proxy and trust-store settings at it, so the SDK's own URLs reach
 * it unchanged. It answers from its own state:
 *   POST /media/sdkScriptInfo/mbot.json         records the app key, gives the AUID period and a
 *                                               domain URL with its key
 *   POST /servlet/auid                          deciphers mb_secret, issues one AUID per mcid and ADID
 *   POST /api/v1/tracking/advers/apps/<appKey>  records the batch in batches
 */
package com.fennera.tune.stubs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import org.json.JSONObject;

public final class AdPlatformServer extends Dispatcher {
    private static final Logger SERVER_LOG = Logger.getLogger(MockWebServer.class.getName());
    private static final String TRACKING_PATH = "/api/v1/tracking/advers/apps/";
    private static final SecureRandom RANDOM = new SecureRandom();
    private static AdPlatformServer instance;

    /** The secret key that the SDK info reply hands out and that mb_secret is deciphered with. */
    public final String key = randomText(16);
    public final List<Map<String, String>> batches = new CopyOnWriteArrayList<>();
    /** The app key of each SDK info request, in order. */
    public final List<String> sdkInfoAppKeys = new CopyOnWriteArrayList<>();
    public final AtomicInteger auidRequests = new AtomicInteger();
    private final Map<String, String> issuedAuids = new ConcurrentHashMap<>();

    public volatile int resultCode;
    public volatile int auidPeriod;
    public volatile String refresh;
    public volatile boolean handsOutKey;

    private AdPlatformServer() {
        reset();
    }

    /** Starts the one server of this run, once, and points the SDK's hosts at it. */
    public static synchronized AdPlatformServer start() throws Exception {
        if (instance != null) return instance;
        SERVER_LOG.setLevel(Level.WARNING);
        HeldCertificate certificate = new HeldCertificate.Builder()
                .addSubjectAlternativeName("adplatform.example")
                .addSubjectAlternativeName("*.adplatform.example")
                .addSubjectAlternativeName("api.example")
                .build();
        char[] password = randomText(12).toCharArray();
        KeyStore trustStore = KeyStore.getInstance("PKCS12");
        trustStore.load(null, password);
        trustStore.setCertificateEntry("adplatform", certificate.certificate());
        File trustFile = File.createTempFile("adplatform", ".p12");
        trustFile.deleteOnExit();
        try (OutputStream out = new FileOutputStream(trustFile)) {
            trustStore.store(out, password);
        }
        System.setProperty("javax.net.ssl.trustStore", trustFile.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", new String(password));
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");

        AdPlatformServer server = new AdPlatformServer();
        MockWebServer web = new MockWebServer();
        web.setDispatcher(server);
        web.useHttps(new HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), true);
        web.start();
        System.setProperty("https.proxyHost", web.getHostName());
        System.setProperty("https.proxyPort", String.valueOf(web.getPort()));
        instance = server;
        return server;
    }

    /** Back to a fresh platform: default replies, nothing recorded, no AUID issued. */
    public void reset() {
        resultCode = 200;
        auidPeriod = 7;
        refresh = "N";
        handsOutKey = true;
        batches.clear();
        sdkInfoAppKeys.clear();
        auidRequests.set(0);
        issuedAuids.clear();
    }

    /** The first request on each connection is the proxy's CONNECT, which then turns into TLS. */
    @Override
    public MockResponse peek() {
        return new MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END);
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        String path = request.getPath();
        try {
            if ("CONNECT".equals(request.getMethod())) {
                return new MockResponse();
            } else if ("POST".equals(request.getMethod()) && "/media/sdkScriptInfo/mbot.json".equals(path)) {
                sdkInfoAppKeys.add(form(request).get("id"));
                String domain = "https://adplatform.example/?refresh=" + refresh + (handsOutKey ? "&key=" + key : "");
                JSONObject result = new JSONObject().put("auid_fq", auidPeriod).put("domain", domain);
                return json(new JSONObject().put("resultCode", resultCode).put("result", result));
            } else if ("POST".equals(request.getMethod()) && "/servlet/auid".equals(path)) {
                auidRequests.incrementAndGet();
                Map<String, String> form = form(request);
                String text = decipher(form.get("mb_secret"));
                if (!text.startsWith("adid=")) {
                    return new MockResponse().setResponseCode(400);
                }
                String auid = issuedAuids.computeIfAbsent(form.get("mcid") + "\n" + text, pair -> "AU" + randomText(14));
                return json(new JSONObject().put("data", new JSONObject().put("au_id", auid)));
            } else if ("POST".equals(request.getMethod()) && path.startsWith(TRACKING_PATH)) {
                Map<String, String> form = form(request);
                if (!path.substring(TRACKING_PATH.length()).equals(form.get("appKey"))) {
                    return new MockResponse().setResponseCode(404);
                }
                batches.add(form);
                return json(new JSONObject().put("resultCode", 200));
            }
            return new MockResponse().setResponseCode(404);
        } catch (Exception e) {
            return new MockResponse().setResponseCode(400);
        }
    }

    private String decipher(String secret) throws Exception {
        byte[] keyBytes = key.getBytes(StandardCharsets.UTF_8);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(keyBytes, "AES"),
                new IvParameterSpec(Arrays.copyOf(keyBytes, 16)));
        return new String(cipher.doFinal(Base64.getDecoder().decode(secret)), StandardCharsets.UTF_8);
    }

    private static Map<String, String> form(RecordedRequest request) throws Exception {
        Map<String, String> form = new HashMap<>();
        for (String pair : request.getBody().readUtf8().split("&")) {
            int eq = pair.indexOf('=');
            form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return form;
    }

    private static MockResponse json(JSONObject body) {
        return new MockResponse().setHeader("Content-Type", "application/json").setBody(body.toString());
    }

    private static String randomText(int length) {
        String letters = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < length; i++) text.append(letters.charAt(RANDOM.nextInt(letters.length())));
        return text.toString();
    }
}
