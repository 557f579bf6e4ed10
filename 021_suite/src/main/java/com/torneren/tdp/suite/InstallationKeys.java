/*
 * Manages the installation's secrets in the private security directory: the master key, the RSA
 * key pairs and certificates of the "application" and "jobs" login clients, the evidence signing
 * keys and the setup access token. prepareMaster creates a random master key only under a file
 * lock and only when the database shows no earlier installation. prepareClients, certificate,
 * privateKey and clientFile work together: a supplied key and certificate in the input secrets
 * directory take precedence over a generated pair under the security directory. privateDirectory,
 * ownerOnly and privateFile restrict new directories and files to their owner.
 */
package com.torneren.tdp.suite;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystemException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.sql.Connection;
import java.sql.SQLException;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HexFormat;
import java.util.List;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

public final class InstallationKeys {
    /**
     * One generator serves the master key, the client key pairs, certificate serials and the setup
     * token.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    private InstallationKeys() {
    }

    public static Settings prepareMaster(Settings settings) throws Exception {
        // An existing key is used as configured; credentials() still runs, as it does on the new
        // settings at the end.
        if (Files.exists(settings.masterKey())) {
            settings.credentials();
            return settings;
        }
        var directory = privateDirectory(settings.securityDirectory());
        var key = directory.resolve("tdp.master.key");
        // The lock file serializes concurrent initializers, and the existence check runs again
        // inside the lock so only one of them writes a key.
        try (var channel = FileChannel.open(directory.resolve("initialization.lock"),
                StandardOpenOption.CREATE, StandardOpenOption.WRITE); var ignored = channel.lock()) {
            if (!Files.exists(key)) {
                // A prepared layout never gets a fresh key: its databases depend on the existing
                // one.
                if (settings.layout().equals("prepared")) {
                    throw new IllegalStateException("Prepared databases require the original master key");
                }
                try (var connection = DatabaseBootstrap.connect(settings, settings.user(),
                        settings.secrets().text(settings.password()))) {
                    // With a single schema the tdp_installation table marks an installation;
                    // otherwise any existing component account does.
                    boolean initialized = settings.singleSchema()
                            ? settings.engine().tableExists(connection, settings.schema("suite"), "tdp_installation")
                            : hasComponentAccounts(connection, settings);
                    if (initialized) {
                        throw new IllegalStateException(
                                "The database is already initialized but its master key is missing; restore the original key");
                    }
                }
                // 32 raw random bytes, written unencoded.
                var value = new byte[32];
                RANDOM.nextBytes(value);
                privateFile(key, value);
            }
        }
        var result = settings.withMasterKey(key);
        result.credentials();
        return result;
    }

    /**
     * Returns true at the first existing account and false when there is none.
     */
    private static boolean hasComponentAccounts(Connection connection, Settings settings) throws SQLException {
        for (var account : settings.accounts()) {
            if (settings.engine().accountExists(connection, settings.account(account))) return true;
        }
        return false;
    }

    public static Path privateDirectory(Path directory) throws Exception {
        if (Files.isSymbolicLink(directory)) {
            throw new IllegalArgumentException("The private security directory must not be a symbolic link");
        }
        Files.createDirectories(directory);
        ownerOnly(directory);
        return directory;
    }

    /**
     * FileSystemException is ignored and the directory keeps its current rights.
     */
    static void ownerOnly(Path directory) throws IOException {
        try {
            Files.setPosixFilePermissions(directory, PosixFilePermissions.fromString("rwx------"));
        } catch (FileSystemException ignored) {
        }
    }

    /**
     * Fails if the path exists; the owner-only mode applies at creation, before the bytes are
     * written.
     */
    public static void privateFile(Path path, byte[] value) throws Exception {
        Files.createFile(path, PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rw-------")));
        Files.write(path, value);
    }

    public static void prepareClients(Settings settings) throws Exception {
        prepareClients(settings, true);
    }

    /**
     * With allowCreate false a missing pair is an error instead of being generated.
     */
    public static void prepareClients(Settings settings, boolean allowCreate) throws Exception {
        var directory = privateDirectory(settings.securityDirectory());
        for (var name : List.of("application", "jobs")) {
            var supplied = inputDirectory(settings).resolve("tdp.login." + name + ".key");
            var suppliedCertificate = inputDirectory(settings).resolve("tdp.login." + name + ".cer");
            // A key without a certificate, or a certificate without a key, is rejected.
            if (Files.exists(supplied) != Files.exists(suppliedCertificate)) {
                throw new IllegalArgumentException("Supply both the client private key and its public certificate");
            }
            if (Files.exists(supplied)) {
                // Loading both checks the pair now; privateKey also checks that the key matches
                // the certificate.
                certificate(settings, name);
                privateKey(settings, name);
                continue;
            }
            var client = directory.resolve(name);
            if (Files.exists(client)) {
                certificate(settings, name);
                privateKey(settings, name);
                continue;
            }
            if (!allowCreate) throw new IllegalStateException(
                    "An initialized installation is missing a client key; restore the security folder or supply its original key and certificate");
            // Build the key pair in a private temporary folder, then move it into place at once
            var pending = Files.createTempDirectory(directory, "." + name + "-");
            Files.setPosixFilePermissions(pending, PosixFilePermissions.fromString("rwx------"));
            var generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(3072, RANDOM);
            var pair = generator.generateKeyPair();
            var subject = new X500Name("CN=TorneRen " + name);
            var now = Instant.now();
            // The serial is 160 random bits plus one, so never zero; validity starts five minutes
            // back and lasts 365 days, and issuer and subject are the same name, so the
            // certificate is self-signed.
            var builder = new JcaX509v3CertificateBuilder(subject, new BigInteger(160, RANDOM).add(BigInteger.ONE),
                    Date.from(now.minus(5, ChronoUnit.MINUTES)), Date.from(now.plus(365, ChronoUnit.DAYS)),
                    subject, pair.getPublic());
            var signer = new JcaContentSignerBuilder("SHA256withRSA").build(pair.getPrivate());
            var cert = new JcaX509CertificateConverter().getCertificate(builder.build(signer));
            privateFile(pending.resolve("private.key"), pair.getPrivate().getEncoded());
            privateFile(pending.resolve("public.cer"), cert.getEncoded());
            Files.move(pending, client, StandardCopyOption.ATOMIC_MOVE);
        }
    }

    public static X509Certificate certificate(Settings settings, String name) throws Exception {
        try (var stream = Files.newInputStream(clientFile(settings, name, false))) {
            // Reading one byte past 1 MiB shows an oversized file without reading all of it.
            var bytes = stream.readNBytes(1024 * 1024 + 1);
            if (bytes.length > 1024 * 1024) throw new IllegalArgumentException("Certificate exceeds 1 MiB");
            return (X509Certificate) CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(bytes));
        }
    }

    public static PrivateKey privateKey(Settings settings, String name) throws Exception {
        // The key file must hold PKCS#8 DER bytes of an RSA key.
        var key = KeyFactory.getInstance("RSA").generatePrivate(
                new PKCS8EncodedKeySpec(settings.secrets().bytes(clientFile(settings, name, true))));
        var publicKey = (RSAPublicKey) certificate(settings, name).getPublicKey();
        // Only an RSA CRT key whose modulus equals the certificate's public modulus is returned;
        // anything else fails.
        if (key instanceof RSAPrivateCrtKey rsa && rsa.getModulus().equals(publicKey.getModulus())) return key;
        throw new IllegalStateException("The client certificate does not match its private key");
    }

    public static Path clientFile(Settings settings, String name, boolean privateKey) {
        if (!List.of("application", "jobs").contains(name)) {
            throw new IllegalArgumentException("Unknown client certificate");
        }
        var supplied = inputDirectory(settings).resolve("tdp.login." + name + ".key");
        // A supplied key file switches both the key and the certificate to the input directory;
        // otherwise both come from the client's folder under the security directory.
        return Files.exists(supplied)
                ? supplied.resolveSibling("tdp.login." + name + (privateKey ? ".key" : ".cer"))
                : settings.securityDirectory().resolve(name).resolve(privateKey ? "private.key" : "public.cer");
    }

    private static Path inputDirectory(Settings settings) {
        return Path.of(settings.options().getOrDefault("TDP_INPUT_SECRETS_DIR", "/run/secrets/tdp"));
    }

    /**
     * 64 lowercase hex digits of the SHA-256 digest.
     */
    public static String fingerprint(byte[] bytes) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
    }

    /**
     * Without a file in the security directory the key is derived from the namespace and service.
     * A supplied file must decode to exactly 32 bytes, which are returned as unpadded URL-safe
     * Base64: a 44-character padded standard string becomes 43 characters.
     */
    public static String evidenceKey(Settings settings, Credentials keys, String service) throws Exception {
        if (!List.of("designer", "provisioner").contains(service)) {
            throw new IllegalArgumentException("Unknown evidence signing service");
        }
        var name = "tdp.evidence." + service + ".key";
        var supplied = settings.securityDirectory().resolve(name);
        if (!Files.exists(supplied)) return keys.derive(settings.namespace(), "evidence/" + service);
        var text = settings.secrets().text(supplied).strip();
        byte[] seed;
        // Accept both the standard and the URL-safe Base64 alphabet
        try {
            // The alphabet is chosen by the presence of '-' or '_', so text mixing '+' with '-'
            // fails to decode.
            seed = text.indexOf('-') >= 0 || text.indexOf('_') >= 0
                    ? Base64.getUrlDecoder().decode(text) : Base64.getDecoder().decode(text);
        } catch (IllegalArgumentException notBase64) {
            // A decoding failure becomes an empty seed, so it gets the same 32-byte error as a
            // wrong length.
            seed = new byte[0];
        }
        try {
            if (seed.length != 32) {
                throw new IllegalArgumentException(name + " must hold the Base64 text of 32 random bytes");
            }
            return Base64.getUrlEncoder().withoutPadding().encodeToString(seed);
        } finally {
            // Clears the decoded bytes on success and on error alike; the returned string still
            // holds the key.
            Arrays.fill(seed, (byte) 0);
        }
    }

    static void checkEvidenceKeys(Settings settings, Credentials keys) throws Exception {
        // Throws on the first service whose supplied key is malformed.
        for (var service : List.of("designer", "provisioner")) evidenceKey(settings, keys, service);
    }

    /**
     * Created once as 43 characters of unpadded URL-safe Base64 from 32 random bytes plus a
     * newline; an existing file is returned unread.
     */
    public static Path operatorKey(Settings settings) throws Exception {
        var path = privateDirectory(settings.securityDirectory()).resolve("tdp.setup.access");
        if (!Files.exists(path)) {
            var random = new byte[32];
            RANDOM.nextBytes(random);
            privateFile(path, (Base64.getUrlEncoder().withoutPadding().encodeToString(random) + '\n')
                    .getBytes(StandardCharsets.US_ASCII));
        }
        return path;
    }
}
