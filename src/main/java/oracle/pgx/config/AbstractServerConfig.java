/*
 * Holds a server's TLS and client-authorization settings behind abstract getters and turns them
 * into the forms a server uses at run time. validate requires both the certificate and the private
 * key when TLS is on. createKeyStore reads the PEM certificate files and the PKCS#8 key file named
 * by the getters and writes them into one JKS file under a single password. parseAuthConfig reads
 * the JSON authorization file into the list of admitted client DNs.
 */
package oracle.pgx.config;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.Collection;
import java.util.List;

import oracle.pgx.common.util.JsonUtil;

public abstract class AbstractServerConfig extends AbstractConfig {

    public abstract String getServerCert();

    public abstract List<String> getCaCerts();

    public abstract Boolean isEnableTls();

    public abstract String getAuthorization();

    public abstract String getServerPrivateKey();

    /**
     * With TLS on, the server certificate and its private key must both be given.
     */
    protected void validate() {
        if (isEnableTls()) {
            if (getServerCert() == null) {
                throw new IllegalArgumentException("server_cert must be set when enable_tls is true");
            }
            if (getServerPrivateKey() == null) {
                throw new IllegalArgumentException("server_private_key must be set when enable_tls is true");
            }
        }
    }

    /**
     * Writes a JKS key store holding, under alias, the server's private key (PEM, PKCS#8) with its
     * certificate chain, and every CA certificate as a trusted entry.
     */
    public void createKeyStore(String path, String alias, String password)
            throws KeyStoreException, CertificateException, NoSuchAlgorithmException, IOException, InvalidKeySpecException {
        CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
        // The whole server_cert file becomes the chain stored with the key, in file order, so the
        // file should list the leaf first and its issuers after it.
        Certificate[] chain = readCertificates(certificateFactory, getServerCert()).toArray(new Certificate[0]);
        String pem = new String(Files.readAllBytes(Paths.get(getServerPrivateKey())), StandardCharsets.US_ASCII);
        // Drops the PEM armor lines, such as the BEGIN and END markers, and MIME-decodes the
        // base64 left over, so line breaks in the body do not matter; the bytes must be an
        // unencrypted PKCS#8 key.
        byte[] der = Base64.getMimeDecoder().decode(pem.replaceAll("-----[^-]*-----", ""));
        // The key algorithm, such as RSA or EC, comes from the first certificate's public key, so
        // that certificate must match the private key.
        KeyFactory keyFactory = KeyFactory.getInstance(chain[0].getPublicKey().getAlgorithm());
        PrivateKey key = keyFactory.generatePrivate(new PKCS8EncodedKeySpec(der));

        KeyStore keyStore = KeyStore.getInstance("JKS");
        // Loading with a null stream creates an empty store; a KeyStore must be loaded before any
        // entry is set.
        keyStore.load(null, null);
        keyStore.setKeyEntry(alias, key, password.toCharArray(), chain);
        for (String caCertsFile : getCaCerts()) {
            for (Certificate caCert : readCertificates(certificateFactory, caCertsFile)) {
                // Aliases count the entries already stored. The key entry makes the size 1, so CA
                // certificates get ca_1, ca_2 and so on, and each stays unique across several CA
                // files.
                keyStore.setCertificateEntry("ca_" + keyStore.size(), caCert);
            }
        }
        try (OutputStream os = new FileOutputStream(path)) {
            keyStore.store(os, password.toCharArray());
        }
    }

    private static Collection<? extends Certificate> readCertificates(CertificateFactory factory, String file)
            throws IOException, CertificateException {
        try (InputStream is = new FileInputStream(file)) {
            return factory.generateCertificates(is);
        }
    }

    /**
     * Reads the authorization file, {"authorization": [{"dn": ..., "admin": ...}, ...]}.
     */
    public ServerAuthConfig parseAuthConfig() throws IOException {
        return JsonUtil.OBJECT_MAPPER.readValue(new File(getAuthorization()), ServerAuthConfig.class);
    }
}
