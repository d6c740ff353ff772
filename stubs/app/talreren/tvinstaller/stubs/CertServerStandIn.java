/*
 * Stand-in for the Samsung distributor certificate server (https://svdca.samsungqbe.com/apis/v3/distributors,
 * reached on 127.0.0.1:443 through stubs/hosts). Its TLS certificate is made at start and trusted through
 * the JVM's default SSLSocketFactory. It reads the multipart form the app sends, refuses a token that the
 * account stand-in did not issue (401) and a missing or unverifiable CSR (400), and otherwise issues an
 * X.509 certificate for the CSR's key and subject, with its subjectAltName, signed by its own CA, as PEM.
 */
package app.talreren.tvinstaller.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;

public final class CertServerStandIn implements Closeable {
    public static final String HOST = "svdca.samsungqbe.com";
    private static final long YEAR_MS = 365L * 24 * 3600 * 1000;

    private final AccountStandIn account;
    private final KeyPair caKey;
    private final X500Name caName = new X500Name("CN=Stand-in VD distributor CA");
    private final HttpsServer server;

    public CertServerStandIn(AccountStandIn account) throws Exception {
        this.account = account;
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        caKey = generator.generateKeyPair();
        X509v3CertificateBuilder ca = new JcaX509v3CertificateBuilder(caName, BigInteger.ONE,
                new Date(System.currentTimeMillis() - 60_000), new Date(System.currentTimeMillis() + YEAR_MS),
                caName, caKey.getPublic())
                .addExtension(Extension.basicConstraints, true, new BasicConstraints(true))
                .addExtension(Extension.subjectAlternativeName, false,
                        new GeneralNames(new GeneralName(GeneralName.dNSName, HOST)));
        X509Certificate caCert = sign(ca);

        KeyStore keys = KeyStore.getInstance("PKCS12");
        keys.load(null, null);
        keys.setKeyEntry("tls", caKey.getPrivate(), new char[0], new X509Certificate[]{caCert});
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, new char[0]);
        KeyStore trust = KeyStore.getInstance("PKCS12");
        trust.load(null, null);
        trust.setCertificateEntry("ca", caCert);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trust);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());

        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 10);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/apis/v3/distributors", this::handle);
        server.start();
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private X509Certificate sign(X509v3CertificateBuilder builder) throws Exception {
        ContentSigner signer = new JcaContentSignerBuilder("SHA256withRSA").build(caKey.getPrivate());
        return new JcaX509CertificateConverter().getCertificate(builder.build(signer));
    }

    private void handle(HttpExchange exchange) throws IOException {
        int code;
        String body;
        try {
            Map<String, String> form = readForm(exchange);
            if (!account.issued(form.getOrDefault("access_token", ""))) {
                code = 401;
                body = "{\"error\":\"invalid access token\"}";
            } else {
                body = issue(form.get("csr"));
                code = body != null ? 200 : 400;
                body = body != null ? body : "{\"error\":\"invalid csr\"}";
            }
        } catch (Exception e) {
            code = 400;
            body = "{\"error\":\"" + e.getClass().getSimpleName() + "\"}";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The form's fields by name; the boundary comes from the Content-Type header. */
    private static Map<String, String> readForm(HttpExchange exchange) throws IOException {
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        String boundary = "--" + type.substring(type.indexOf("boundary=") + 9).replace("\"", "");
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> form = new HashMap<>();
        for (String part : body.split(java.util.regex.Pattern.quote(boundary))) {
            int headersEnd = part.indexOf("\r\n\r\n");
            int name = part.indexOf("name=");
            if (headersEnd < 0 || name < 0 || name > headersEnd) {
                continue;
            }
            String field = part.substring(name + 5).split("[;\r\n]")[0].replace("\"", "");
            String value = part.substring(headersEnd + 4);
            form.put(field, value.endsWith("\r\n") ? value.substring(0, value.length() - 2) : value);
        }
        return form;
    }

    /** The certificate as PEM, or null when the CSR is missing or its signature fails. */
    private String issue(String csrPem) throws Exception {
        if (csrPem == null || !csrPem.contains("-----BEGIN CERTIFICATE REQUEST-----")) {
            return null;
        }
        String base64 = csrPem.replaceAll("-----[^-]+-----", "").replaceAll("\\s", "");
        PKCS10CertificationRequest csr = new PKCS10CertificationRequest(Base64.getDecoder().decode(base64));
        if (!csr.isSignatureValid(new JcaContentVerifierProviderBuilder().build(csr.getSubjectPublicKeyInfo()))) {
            return null;
        }
        long now = System.currentTimeMillis();
        X509v3CertificateBuilder builder = new X509v3CertificateBuilder(caName, BigInteger.valueOf(now),
                new Date(now - 60_000), new Date(now + YEAR_MS), csr.getSubject(), csr.getSubjectPublicKeyInfo());
        for (org.bouncycastle.asn1.pkcs.Attribute attribute
                : csr.getAttributes(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest)) {
            Extension san = Extensions.getInstance(attribute.getAttrValues().getObjectAt(0))
                    .getExtension(Extension.subjectAlternativeName);
            if (san != null) {
                builder.addExtension(san);
            }
        }
        byte[] der = sign(builder).getEncoded();
        return "-----BEGIN CERTIFICATE-----\n"
                + Base64.getMimeEncoder(64, "\n".getBytes(StandardCharsets.US_ASCII)).encodeToString(der)
                + "\n-----END CERTIFICATE-----\n";
    }
}
