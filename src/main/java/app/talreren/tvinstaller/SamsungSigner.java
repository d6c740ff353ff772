/*
 * Builds what is needed to re-sign a Tizen .wgt for one TV. It makes an RSA-2048 key pair and a
 * hand-encoded DER PKCS#10 request carrying the TV's DUID. A multipart POST trades that request,
 * the account token and the user id for a PEM certificate. Repackaging then rewrites
 * signature1.xml with a new signature and a certificate chain. The data flows through
 * generateRsa2048KeyPair, generateDistributorCsrPem, fetchDistributorCertFromSamsung and
 * resignWgtForCustomer, which needs the private half of the same pair and the returned PEM. All
 * members are static and share no mutable state.
 */
package app.talreren.tvinstaller;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.Base64;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.HttpsURLConnection;

/**
 * Samsung Developer sertifika altyapısı:
 * - RSA-2048 client anahtar çifti,
 * - SAMSUNG distributor CSR imzalama,
 * - Samsung dağıtıcı sertifika sunucusundan sertifika çekme (multipart/form-data),
 * - Talreren .wgt paketini Samsung signer zinciriyle yeniden imzalama.
 */
public final class SamsungSigner {
    private static final String CRLF = "\r\n";
    /**
     * The same text goes in the Content-Type header and in every part delimiter, so it must not
     * appear inside any field value or the CSR.
     */
    private static final String BOUNDARY = "*****";
    private static final String SVDCA_V3_DISTRIBUTORS_URL = "https://svdca.samsungqbe.com/apis/v3/distributors";

    private SamsungSigner() {}

    /* ====================================================================
     *  Ham DER yardımcıları (elle kodlama)
     * ==================================================================== */

    private static byte[] derTag(byte tag, byte[] content) {
        // Writes a DER tag-length-value. A length under 128 takes one byte and 128–255 take 0x81
        // plus one byte. Longer content takes 0x82 plus two big-endian bytes, e.g. 300 gives 0x82
        // 0x01 0x2C, which covers up to 65535.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(tag);
        int len = content.length;
        if (len < 0x80) {
            out.write(len);
        } else if (len < 0x100) {
            out.write(0x81);
            out.write(len);
        } else {
            out.write(0x82);
            out.write((len >> 8) & 0xFF);
            out.write(len & 0xFF);
        }
        out.write(content, 0, content.length);
        return out.toByteArray();
    }

    private static byte[] concat(byte[]... chunks) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Pieces are joined in argument order, which is the field order of the encoded structure.
        for (byte[] chunk : chunks) out.write(chunk, 0, chunk.length);
        return out.toByteArray();
    }

    /** SET { SEQUENCE { OID, değer } } biçiminde tek bir RDN üretir; değer UTF-8 baytlarıyla yazılır. */
    private static byte[] buildRdn(byte[] oidDer, byte stringTag, String value) {
        // The caller passes only the OID content bytes; derTag adds their tag and length here.
        byte[] atSeq = derTag((byte) 0x30, concat(
                derTag((byte) 0x06, oidDer),
                derTag(stringTag, value.getBytes(StandardCharsets.UTF_8))
        ));
        return derTag((byte) 0x31, atSeq);
    }

    /* ====================================================================
     *  RSA-2048 client anahtar çifti üretimi
     * ==================================================================== */

    public static KeyPair generateRsa2048KeyPair() throws Exception {
        KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
        // Each call returns a new, unrelated pair, so the pair whose public key goes into the CSR
        // must be kept to re-sign with its private key.
        gen.initialize(2048);
        return gen.generateKeyPair();
    }

    /* ====================================================================
     *  PKCS#10 CSR üretimi
     * ==================================================================== */

    public static String generateDistributorCsrPem(KeyPair rsaKeyPair, String emailAddress,
                                                   String tvDuid) throws Exception {
        String email = emailAddress == null ? "" : emailAddress.trim();
        String duidValue = tvDuid == null ? "" : tvDuid.trim();
        // Null or blank inputs become empty after trimming; only the DUID is required, as it forms
        // the device URN.
        if (duidValue.isEmpty()) throw new IllegalArgumentException("TV DUID bos olamaz.");

        // 1) Subject DN
        ByteArrayOutputStream rdnOut = new ByteArrayOutputStream();
        // Seven RDNs are written in this fixed order, which is their order in the subject; five
        // carry empty values, and the email is the only caller-supplied one.
        rdnOut.write(buildRdn(new byte[]{0x55, 0x04, 0x03}, (byte) 0x0C, "TizenSDK"));
        rdnOut.write(buildRdn(new byte[]{0x55, 0x04, 0x0B}, (byte) 0x0C, ""));
        rdnOut.write(buildRdn(new byte[]{0x55, 0x04, 0x0A}, (byte) 0x0C, ""));
        rdnOut.write(buildRdn(new byte[]{0x55, 0x04, 0x07}, (byte) 0x0C, ""));
        rdnOut.write(buildRdn(new byte[]{0x55, 0x04, 0x08}, (byte) 0x0C, ""));
        rdnOut.write(buildRdn(new byte[]{0x55, 0x04, 0x06}, (byte) 0x13, ""));
        rdnOut.write(buildRdn(new byte[]{0x2A, (byte) 0x86, 0x48, (byte) 0x86, (byte) 0xF7, 0x0D, 0x01, 0x09, 0x01},
                (byte) 0x16, email));
        byte[] subjectDer = derTag((byte) 0x30, rdnOut.toByteArray());

        // 2) SubjectPublicKeyInfo — bizim RSA public key DER'imiz
        byte[] spki = rsaKeyPair.getPublic().getEncoded();

        // 3) Paket ve cihaz URN'leri: SEQUENCE { packageid, deviceid }
        byte[] packageUrn = derTag((byte) 0x86, "URN:tizen:packageid=".getBytes(StandardCharsets.US_ASCII));
        // Both URNs use tag 0x86 and US-ASCII; the package URN has nothing after '=', and the
        // device URN ends in the trimmed DUID, e.g. "ABC" gives "URN:tizen:deviceid=ABC".
        byte[] deviceUrn = derTag((byte) 0x86, ("URN:tizen:deviceid=" + duidValue)
                .getBytes(StandardCharsets.US_ASCII));
        // This SEQUENCE becomes the OCTET STRING value inside the extension set below.
        byte[] urnSeq = derTag((byte) 0x30, concat(packageUrn, deviceUrn));

        // 4) [0] SEQUENCE { OID, SET { SEQUENCE { SEQUENCE { OID, OCTET STRING } } } }
        byte[] extensionSet = derTag((byte) 0x31, derTag((byte) 0x30,
                derTag((byte) 0x30, concat(derTag((byte) 0x06, new byte[]{0x55, 0x1D, 0x11}),
                        derTag((byte) 0x04, urnSeq)))));
        byte[] attrSeq = derTag((byte) 0x30, concat(derTag((byte) 0x06,
                new byte[]{0x2A, (byte) 0x86, 0x48, (byte) 0x86, (byte) 0xF7, 0x0D, 0x01, 0x09, 0x0E}), extensionSet));
        // 0xA0 wraps the attribute as the [0] attributes field that follows the public key in the
        // request info.
        byte[] attrs = derTag((byte) 0xA0, attrSeq);

        // 5) CertificationRequestInfo
        byte[] cri = derTag((byte) 0x30, concat(
                new byte[]{0x02, 0x01, 0x00},
                subjectDer, spki, attrs));

        // 6) İmzala
        Signature sig = Signature.getInstance("SHA256withRSA");
        // Only the request-info bytes are signed, with the private half of the key embedded in
        // them.
        sig.initSign(rsaKeyPair.getPrivate());
        sig.update(cri);
        byte[] signature = sig.sign();

        // 7) CertificationRequest = SEQUENCE { info, algId, BIT STRING sig }
        byte[] algId = derTag((byte) 0x30, concat(derTag((byte) 0x06,
                new byte[]{0x2A, (byte) 0x86, 0x48, (byte) 0x86, (byte) 0xF7, 0x0D, 0x01, 0x01, 0x0B}),
                new byte[]{0x05, 0x00}));
        // BIT STRING content starts with a count of unused bits, 0 here because the signature is
        // whole bytes; a 256-byte signature gives 257 bytes, length-encoded as 0x82 0x01 0x01.
        byte[] sigBits = new byte[signature.length + 1];
        sigBits[0] = 0;
        System.arraycopy(signature, 0, sigBits, 1, signature.length);
        // The outer order is fixed: signed info, algorithm identifier, then signature bits.
        byte[] csr = derTag((byte) 0x30, concat(cri, algId, derTag((byte) 0x03, sigBits)));

        // 8) PEM kodla (64 sütun)
        String b64 = Base64.getEncoder().encodeToString(csr);
        StringBuilder pem = new StringBuilder();
        pem.append("-----BEGIN CERTIFICATE REQUEST-----\n");
        // Splits the base64 into 64-character lines each ending in \n; e.g. 1100 characters give
        // 17 full lines and one of 12.
        for (int i = 0; i < b64.length(); i += 64) {
            pem.append(b64, i, Math.min(i + 64, b64.length())).append("\n");
        }
        pem.append("-----END CERTIFICATE REQUEST-----\n");
        return pem.toString();
    }

    /* ====================================================================
     *  SAMSUNG dağıtıcı sertifika sunucusundan imzalı sertifika çekme
     * ==================================================================== */

    public static String fetchDistributorCertFromSamsung(String accessToken, String userId,
                                                         String distCsrPem) throws Exception {
        // Sends one multipart POST of five text fields and the CSR as a file part. It returns the
        // body only for a 2xx status whose body contains "BEGIN CERTIFICATE", and otherwise throws
        // IOException with the status and body. Connect and read each wait at most 40 seconds.
        URL url = new URL(SVDCA_V3_DISTRIBUTORS_URL);
        HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
        conn.setDoInput(true);
        conn.setDoOutput(true);
        conn.setRequestMethod("POST");
        // The boundary is quoted in the header but bare in the delimiters; multipart treats the
        // quoted parameter as the same value.
        conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=\"" + BOUNDARY + "\"");
        conn.setConnectTimeout(40_000);
        conn.setReadTimeout(40_000);

        StringBuilder part = new StringBuilder();
        appendFormField(part, "access_token", accessToken);
        appendFormField(part, "user_id", userId);
        appendFormField(part, "privilege_level", "Public");
        appendFormField(part, "developer_type", "Individual");
        appendFormField(part, "platform", "VD");
        // The CSR part has no Content-Type line; after its blank line the PEM bytes follow raw.
        part.append("--").append(BOUNDARY).append(CRLF);
        part.append("Content-Disposition: form-data; name=csr; filename=distributor.csr; "
                + "filename*=utf-8''distributor.csr").append(CRLF);
        part.append(CRLF);

        byte[] csrBytes = distCsrPem.getBytes(StandardCharsets.UTF_8);
        // The leading CRLF separates the CSR's last line from the closing delimiter, whose
        // trailing "--" ends the body.
        byte[] requestTrailer = (CRLF + "--" + BOUNDARY + "--" + CRLF).getBytes(StandardCharsets.UTF_8);

        try (DataOutputStream out = new DataOutputStream(conn.getOutputStream())) {
            out.write(part.toString().getBytes(StandardCharsets.UTF_8));
            out.write(csrBytes);
            out.write(requestTrailer);
            out.flush();
        }

        int code = conn.getResponseCode();
        // Non-2xx replies are read from the error stream; when that is null the body is empty.
        InputStream respStream = code >= 200 && code < 300 ? conn.getInputStream() : conn.getErrorStream();
        String body = respStream != null
                ? new String(readAllBytes(respStream), StandardCharsets.UTF_8) : "";
        if (code < 200 || code >= 300 || !body.contains("BEGIN CERTIFICATE")) {
            throw new IOException("Samsung sertifika sunucusu hatasi (HTTP " + code + "): " + body);
        }
        return body;
    }

    /* ====================================================================
     *  .wgt paketini Samsung signer zinciriyle yeniden imzala
     * ==================================================================== */

    public static void resignWgtForCustomer(InputStream wgtIn,
                                            InputStream caCertIn,
                                            PrivateKey distPrivateKey,
                                            String distributorCertPem,
                                            File outputWgt) throws Exception {
        // Copies each entry of the input .wgt, by name only, into a new archive at outputWgt.
        // Bytes are unchanged except for signature1.xml, which is re-signed with the distributor
        // certificate first and the CA certificate second in the chain. Other zip metadata of the
        // source entries is not carried over. Without signature1.xml the exception comes after the
        // archive is written, and the output file is left in place.
        String caCertPem = new String(readAllBytes(caCertIn), StandardCharsets.UTF_8);
        String cert1B64 = extractPemBase64Block(distributorCertPem);
        String cert2B64 = extractPemBase64Block(caCertPem);
        boolean signatureXmlFound = false;

        try (ZipInputStream zis = new ZipInputStream(wgtIn);
             ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(outputWgt))) {
            ZipEntry entry;
            while ((entry = zis.getNextEntry()) != null) {
                String entryName = entry.getName();
                byte[] data = readAllBytes(zis);
                zos.putNextEntry(new ZipEntry(entryName));
                // The match is on the exact entry name, so a signature1.xml inside a folder is
                // copied unchanged.
                if ("signature1.xml".equals(entryName)) {
                    signatureXmlFound = true;
                    String xml = new String(data, StandardCharsets.UTF_8);
                    xml = resignSignature1Xml(xml, distPrivateKey, cert1B64, cert2B64);
                    zos.write(xml.getBytes(StandardCharsets.UTF_8));
                } else {
                    zos.write(data);
                }
                zos.closeEntry();
            }
            if (!signatureXmlFound) {
                throw new IOException("Paket icinde signature1.xml bulunamadi.");
            }
        }
    }

    /**
     * SignedInfo bloğu yeniden imzalanır; yalnızca SignatureValue + KeyInfo/X509Certificate
     * zinciri yenilenir, belgenin geri kalanı korunur.
     */
    public static String resignSignature1Xml(String original,
                                             PrivateKey distPrivateKey,
                                             String cert1B64,
                                             String cert2B64) throws Exception {
        // Plain text search for the exact tag "<SignedInfo>" finds the first occurrence only; a
        // prefixed tag or one with attributes is not found.
        int signedInfoStart = original.indexOf("<SignedInfo>");
        int signedInfoEnd = original.indexOf("</SignedInfo>");
        if (signedInfoStart < 0 || signedInfoEnd < 0) {
            throw new IllegalArgumentException("signature1.xml icinde <SignedInfo> bulunamadi.");
        }
        // SignedInfo'ya xmldsig ad alanı eklenip satır sonları LF'ye çevrilerek imzalanır
        String signedInfo = original.substring(signedInfoStart, signedInfoEnd + "</SignedInfo>".length())
                .replace("<SignedInfo>", "<SignedInfo xmlns=\"http://www.w3.org/2000/09/xmldsig#\">")
                .replace("\r\n", "\n");

        // The signature covers the adjusted copy while the document keeps its original SignedInfo
        // text; e.g. "<SignedInfo>\r\n…" is signed as "<SignedInfo xmlns=…>\n…".
        Signature sig = Signature.getInstance("SHA256withRSA");
        sig.initSign(distPrivateKey);
        sig.update(signedInfo.getBytes(StandardCharsets.UTF_8));
        String sigB64 = Base64.getEncoder().encodeToString(sig.sign());
        // The lines are joined by \n with no trailing newline; a 256-byte signature gives 344
        // characters, which become four lines of 76 and one of 40.
        sigB64 = wrapBase64Lines(sigB64, 76);

        String cert1Wrapped = wrapBase64Lines(cert1B64.replaceAll("", ""), 76);
        String cert2Wrapped = wrapBase64Lines(cert2B64.replaceAll("", ""), 76);

        // Everything from the first <SignatureValue> through the first </KeyInfo> is replaced, so
        // any other element between them is dropped.
        int svStart = original.indexOf("<SignatureValue>");
        int keyInfoEnd = original.indexOf("</KeyInfo>");
        if (svStart < 0 || keyInfoEnd < 0) {
            throw new IllegalArgumentException("signature1.xml icinde SignatureValue/KeyInfo bulunamadi.");
        }

        StringBuilder rebuilt = new StringBuilder();
        // Text before SignatureValue, including the original SignedInfo, is kept unchanged.
        rebuilt.append(original, 0, svStart);
        rebuilt.append("<SignatureValue>\n")
               .append(sigB64)
               .append("\n</SignatureValue>\n");
        rebuilt.append("<KeyInfo>\n<X509Data>\n");
        rebuilt.append("<X509Certificate>\n").append(cert1Wrapped).append("\n</X509Certificate>\n");
        rebuilt.append("<X509Certificate>\n").append(cert2Wrapped).append("\n</X509Certificate>\n");
        rebuilt.append("</X509Data>\n</KeyInfo>");
        rebuilt.append(original.substring(keyInfoEnd + "</KeyInfo>".length()));
        return rebuilt.toString();
    }

    /* ====================================================================
     *  Yardımcılar
     * ==================================================================== */

    private static void appendFormField(StringBuilder sb, String name, String value) {
        // Each field is a delimiter, a text/plain header, an unquoted form-data name, a blank line
        // and then the value; a null value is sent empty.
        sb.append("--").append(BOUNDARY).append(CRLF);
        sb.append("Content-Type: text/plain; charset=utf-8").append(CRLF);
        sb.append("Content-Disposition: form-data; name=").append(name).append(CRLF);
        sb.append(CRLF);
        sb.append(value == null ? "" : value).append(CRLF);
    }

    private static String extractPemBase64Block(String pem) {
        StringBuilder base64 = new StringBuilder();
        // Keeps each trimmed non-blank line not starting with "-----"; trimming drops CR from CRLF
        // lines, and a PEM with several blocks yields their base64 joined together.
        for (String line : pem.split("\n")) {
            String trimmed = line.trim();
            if (trimmed.isEmpty() || trimmed.startsWith("-----")) continue;
            base64.append(trimmed);
        }
        return base64.toString();
    }

    private static String wrapBase64Lines(String base64, int width) {
        StringBuilder sb = new StringBuilder();
        // An empty input gives an empty string; otherwise lines are joined with \n and the last
        // may be shorter.
        for (int i = 0; i < base64.length(); i += width) {
            if (i > 0) sb.append("\n");
            sb.append(base64, i, Math.min(i + width, base64.length()));
        }
        return sb.toString();
    }

    public static byte[] readAllBytes(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int read;
        while ((read = in.read(buf)) != -1) out.write(buf, 0, read);
        return out.toByteArray();
    }
}
