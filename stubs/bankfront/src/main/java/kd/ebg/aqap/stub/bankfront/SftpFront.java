// Stand-in for the banks' front-end servers, written for this project: SFTP and PGP plumbing shared by file-exchange handlers.
package kd.ebg.aqap.stub.bankfront;

import org.apache.sshd.common.config.keys.PublicKeyEntry;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.server.session.ServerSession;
import org.apache.sshd.sftp.server.FileHandle;
import org.apache.sshd.sftp.server.Handle;
import org.apache.sshd.sftp.server.SftpEventListener;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.bouncycastle.bcpg.ArmoredOutputStream;
import org.bouncycastle.bcpg.HashAlgorithmTags;
import org.bouncycastle.bcpg.SymmetricKeyAlgorithmTags;
import org.bouncycastle.crypto.generators.RSAKeyPairGenerator;
import org.bouncycastle.crypto.params.RSAKeyGenerationParameters;
import org.bouncycastle.openpgp.PGPCompressedData;
import org.bouncycastle.openpgp.PGPEncryptedData;
import org.bouncycastle.openpgp.PGPEncryptedDataGenerator;
import org.bouncycastle.openpgp.PGPEncryptedDataList;
import org.bouncycastle.openpgp.PGPException;
import org.bouncycastle.openpgp.PGPLiteralData;
import org.bouncycastle.openpgp.PGPLiteralDataGenerator;
import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.openpgp.PGPPublicKeyEncryptedData;
import org.bouncycastle.openpgp.PGPSecretKey;
import org.bouncycastle.openpgp.PGPSecretKeyRingCollection;
import org.bouncycastle.openpgp.PGPSignature;
import org.bouncycastle.openpgp.PGPUtil;
import org.bouncycastle.openpgp.bc.BcPGPObjectFactory;
import org.bouncycastle.openpgp.operator.PGPDigestCalculator;
import org.bouncycastle.openpgp.operator.bc.BcKeyFingerprintCalculator;
import org.bouncycastle.openpgp.operator.bc.BcPBESecretKeyDecryptorBuilder;
import org.bouncycastle.openpgp.operator.bc.BcPBESecretKeyEncryptorBuilder;
import org.bouncycastle.openpgp.operator.bc.BcPGPContentSignerBuilder;
import org.bouncycastle.openpgp.operator.bc.BcPGPDataEncryptorBuilder;
import org.bouncycastle.openpgp.operator.bc.BcPGPDigestCalculatorProvider;
import org.bouncycastle.openpgp.operator.bc.BcPGPKeyPair;
import org.bouncycastle.openpgp.operator.bc.BcPublicKeyDataDecryptorFactory;
import org.bouncycastle.openpgp.operator.bc.BcPublicKeyKeyEncryptionMethodGenerator;
import org.bouncycastle.util.io.Streams;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.stream.Stream;

/**
 * Base of the handlers whose bank exchanges files over SFTP: an Apache MINA SSHD server bound to 127.0.0.1 whose
 * users (any name, any non-empty password) share one folder, a fresh temporary directory. A file a client
 * finishes writing goes to {@link #uploaded}; each new SFTP session first lets the handler {@link #publish} the
 * files the bank leaves (statements). Bank-neutral.
 *
 * <p>These banks require PGP: uploads are decrypted with the stand-in's secret key and every file the stand-in
 * leaves is encrypted to the same key pair's public key, so a client's settings hold that pair's public key as
 * the bank's key and its secret key (and password) as the customer's key. The key pair is the example key made
 * for this project ({@value #EXAMPLE_KEY}, password {@value #EXAMPLE_PASSWORD}) unless {@link #newPgpKey} made
 * another one.
 *
 * <p>Each server's host key is listed in the known_hosts file {@value #KNOWN_HOSTS} (relative to the working
 * directory), which the clients' setting ebg.aqap.sftp.known_hosts names.
 */
public abstract class SftpFront implements BankFront {

    /** The known_hosts file of the SFTP handlers this process runs. */
    public static final String KNOWN_HOSTS = "target/bankfront-known_hosts";
    private static final Map<Integer, String> HOST_KEYS = new TreeMap<>();

    static final String EXAMPLE_KEY = "sftp-example-pgp-key.asc";
    static final String EXAMPLE_PASSWORD = "example-only";

    private static PGPSecretKey pgpKey;
    private static char[] pgpPassword;

    private final String name;
    protected final Ledger ledger;
    private final PrintStream log;
    private SshServer server;
    /** The shared SFTP folder ("/" for the clients). */
    protected Path root;

    protected SftpFront(String name, Ledger ledger, PrintStream log) {
        this.name = name;
        this.ledger = ledger;
        this.log = log;
    }

    /** Binds 127.0.0.1:port (0 = any free port) and starts serving. */
    protected final void listen(int port) throws IOException {
        root = Files.createTempDirectory("bankfront-" + name);
        SftpSubsystemFactory sftp = new SftpSubsystemFactory.Builder().build();
        sftp.addSftpEventListener(new SftpEventListener() {
            @Override
            public void initialized(ServerSession session, int version) {
                run("publish", () -> publish());
            }

            @Override
            public void closed(ServerSession session, String remoteHandle, Handle handle, Throwable thrown) {
                if (thrown == null && handle instanceof FileHandle
                        && ((FileHandle) handle).getOpenOptions().contains(StandardOpenOption.WRITE)) {
                    Path file = handle.getFile();
                    run("received " + file, () -> uploaded(file, Files.readAllBytes(file)));
                }
            }
        });
        server = SshServer.setUpDefaultServer();
        server.setHost("127.0.0.1");
        server.setPort(port);
        server.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
        server.setPasswordAuthenticator((user, password, session) -> password != null && !password.isEmpty());
        server.setSubsystemFactories(Collections.singletonList(sftp));
        server.setFileSystemFactory(new VirtualFileSystemFactory(root));
        server.start();
        String hostKey;
        try {
            hostKey = PublicKeyEntry.toString(server.getKeyPairProvider().loadKeys(null).iterator().next().getPublic());
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
        synchronized (HOST_KEYS) {
            HOST_KEYS.put(server.getPort(), "[127.0.0.1]:" + server.getPort() + " " + hostKey + "\n");
            Path knownHosts = Paths.get(KNOWN_HOSTS).toAbsolutePath();
            Files.createDirectories(knownHosts.getParent());
            Files.write(knownHosts, String.join("", HOST_KEYS.values()).getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Handles a file a client has uploaded (content as stored, still encrypted). */
    protected abstract void uploaded(Path file, byte[] content) throws Exception;

    /** (Re)writes the files the bank leaves for its clients, from the ledger. */
    protected abstract void publish() throws Exception;

    private interface Step {
        void run() throws Exception;
    }

    private synchronized void run(String what, Step step) {
        try {
            step.run();
        } catch (Exception e) {
            if (log != null) {
                log.println("[" + name + "] " + what + " failed: " + e);
            }
        }
    }

    /** One line in the request log. */
    protected final void log(String line) {
        if (log != null) {
            log.println("[" + name + "] " + line);
        }
    }

    /** Leaves a file for the clients (a path in the shared folder), its content PGP-encrypted. */
    protected final void leave(Path file, String content) throws IOException, PGPException {
        Files.createDirectories(file.getParent());
        Files.write(file, encrypt(content.getBytes(StandardCharsets.UTF_8), file.getFileName().toString()));
    }

    /** ISO 20022 status reason code of a failed payment (used in both banks' status files). */
    static String reasonCode(Payment.Failure failure) {
        switch (failure) {
            case UNKNOWN_PAYER:
                return "AC02";
            case UNKNOWN_PAYEE:
            case PAYEE_NOT_SAME_BANK:
            case PAYEE_IS_SAME_BANK:
            case SAME_ACCOUNT:
            case PAYEE_BANK_MISMATCH:
                return "AC03";
            case PAYER_NAME_MISMATCH:
            case PAYEE_NAME_MISMATCH:
                return "BE01";
            case CURRENCY_MISMATCH:
                return "AM03";
            case INVALID_AMOUNT:
                return "AM02";
            case INSUFFICIENT_FUNDS:
                return "AM04";
            default:
                return "NARR";
        }
    }

    /** The days on which the account has transactions, and today. */
    protected final Set<LocalDate> statementDays(String accNo) {
        Set<LocalDate> days = new TreeSet<>();
        for (Transaction t : ledger.transactions(accNo)) {
            days.add(t.getDateTime().toLocalDate());
        }
        days.add(ledger.now().toLocalDate());
        return days;
    }

    /** The account's balance at the end of the day, worked out from its transactions. */
    protected final BigDecimal balanceAt(Account account, LocalDate day) {
        List<Transaction> all = ledger.transactions(account.getAccNo());
        BigDecimal balance = all.isEmpty() ? account.getBalance() : before(all.get(0));
        for (Transaction t : all) {
            if (!t.getDateTime().toLocalDate().isAfter(day)) {
                balance = t.getBalanceAfter();
            }
        }
        return balance;
    }

    private static BigDecimal before(Transaction t) {
        return t.isDebit() ? t.getBalanceAfter().add(t.getAmount()) : t.getBalanceAfter().subtract(t.getAmount());
    }

    // ------------------------------------------------------------------ PGP

    /**
     * Makes a new RSA key pair, which the stand-in uses from now on instead of the example key.
     *
     * @return the ASCII-armored secret key and public key
     */
    public static synchronized String[] newPgpKey(String password) throws PGPException, IOException {
        RSAKeyPairGenerator generator = new RSAKeyPairGenerator();
        generator.init(new RSAKeyGenerationParameters(BigInteger.valueOf(65537), new SecureRandom(), 2048, 80));
        PGPDigestCalculator sha1 = new BcPGPDigestCalculatorProvider().get(HashAlgorithmTags.SHA1);
        pgpKey = new PGPSecretKey(PGPSignature.DEFAULT_CERTIFICATION,
                new BcPGPKeyPair(PGPPublicKey.RSA_GENERAL, generator.generateKeyPair(), new Date()), "bankfront stand-in",
                sha1, null, null, new BcPGPContentSignerBuilder(PGPPublicKey.RSA_GENERAL, HashAlgorithmTags.SHA256),
                new BcPBESecretKeyEncryptorBuilder(SymmetricKeyAlgorithmTags.AES_256, sha1).build(password.toCharArray()));
        pgpPassword = password.toCharArray();
        return new String[]{armor(pgpKey.getEncoded()), armor(pgpKey.getPublicKey().getEncoded())};
    }

    private static String armor(byte[] encoded) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ArmoredOutputStream armored = new ArmoredOutputStream(out)) {
            armored.clearHeaders();
            armored.write(encoded);
        }
        return new String(out.toByteArray(), StandardCharsets.US_ASCII);
    }

    private static synchronized PGPSecretKey key() throws IOException, PGPException {
        if (pgpKey == null) {
            try (InputStream in = SftpFront.class.getResourceAsStream(EXAMPLE_KEY)) {
                pgpKey = new PGPSecretKeyRingCollection(PGPUtil.getDecoderStream(in), new BcKeyFingerprintCalculator())
                        .getKeyRings().next().getSecretKey();
            }
            pgpPassword = EXAMPLE_PASSWORD.toCharArray();
        }
        return pgpKey;
    }

    /** Decrypts a file encrypted to the stand-in's key. */
    static byte[] decrypt(byte[] data) throws IOException, PGPException {
        PGPSecretKey key = key();
        BcPGPObjectFactory factory = new BcPGPObjectFactory(PGPUtil.getDecoderStream(new ByteArrayInputStream(data)));
        Object object = factory.nextObject();
        while (object != null && !(object instanceof PGPEncryptedDataList)) {
            object = factory.nextObject();
        }
        if (object != null) {
            for (PGPEncryptedData encrypted : (PGPEncryptedDataList) object) {
                if (encrypted instanceof PGPPublicKeyEncryptedData
                        && ((PGPPublicKeyEncryptedData) encrypted).getKeyID() == key.getKeyID()) {
                    InputStream clear = ((PGPPublicKeyEncryptedData) encrypted).getDataStream(new BcPublicKeyDataDecryptorFactory(
                            key.extractPrivateKey(new BcPBESecretKeyDecryptorBuilder(new BcPGPDigestCalculatorProvider())
                                    .build(pgpPassword))));
                    Object message = new BcPGPObjectFactory(clear).nextObject();
                    if (message instanceof PGPCompressedData) {
                        message = new BcPGPObjectFactory(((PGPCompressedData) message).getDataStream()).nextObject();
                    }
                    return Streams.readAll(((PGPLiteralData) message).getInputStream());
                }
            }
        }
        throw new PGPException("not a PGP file encrypted to the stand-in's key");
    }

    /** Encrypts a file to the stand-in key pair's public key. */
    static byte[] encrypt(byte[] data, String fileName) throws IOException, PGPException {
        PGPEncryptedDataGenerator generator = new PGPEncryptedDataGenerator(new BcPGPDataEncryptorBuilder(
                SymmetricKeyAlgorithmTags.AES_256).setWithIntegrityPacket(true).setSecureRandom(new SecureRandom()));
        generator.addMethod(new BcPublicKeyKeyEncryptionMethodGenerator(key().getPublicKey()));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (OutputStream encrypted = generator.open(out, new byte[4096]);
             OutputStream plain = new PGPLiteralDataGenerator().open(encrypted, PGPLiteralData.BINARY, fileName,
                     data.length, new Date())) {
            plain.write(data);
        }
        return out.toByteArray();
    }

    @Override
    public final String name() {
        return name;
    }

    @Override
    public final int port() {
        return server.getPort();
    }

    @Override
    public final synchronized void stop() {
        if (server != null) {
            try {
                server.stop(true);
                try (Stream<Path> files = Files.walk(root)) {
                    files.sorted(Collections.reverseOrder()).forEach(p -> p.toFile().delete());
                }
            } catch (IOException ignored) {
                // the temporary folder stays
            }
            server = null;
        }
    }
}
