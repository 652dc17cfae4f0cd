/*
 * Wraps an Apache MINA SSHD client, session and SFTP channel in one object: open fills these
 * fields and close releases them. Relative paths go through resolve against currentDir, which open
 * sets to the canonical login directory and cd replaces. mkdirIfDirNotExist walks a resolved path
 * one segment at a time and uses exists, which treats only a no-such-file status as absent. Every
 * method except open and close uses sftp directly, so open must have succeeded first.
 */
package kd.ebg.aqap.common.utils.sftp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.sshd.client.SshClient;
import org.apache.sshd.client.config.hosts.KnownHostEntry;
import org.apache.sshd.client.keyverifier.KnownHostsServerKeyVerifier;
import org.apache.sshd.client.keyverifier.RejectAllServerKeyVerifier;
import org.apache.sshd.client.session.ClientSession;
import org.apache.sshd.sftp.client.SftpClient;
import org.apache.sshd.sftp.client.SftpClientFactory;
import org.apache.sshd.sftp.common.SftpConstants;
import org.apache.sshd.sftp.common.SftpException;

/**
 * 与银行 SFTP 服务器交换文件的客户端（用户名密码登录）
 * 用法：open 后可 cd、mkdirIfDirNotExist、put、get，最后 close；相对路径按 cd 后的当前目录解析
 * 服务器的主机公钥须登记在 known_hosts 文件中（系统属性 ebg.aqap.sftp.known_hosts，未设置时为 ~/.ssh/known_hosts），否则不连接
 */
public class SftpClientImp {
    public static final String KNOWN_HOSTS = "ebg.aqap.sftp.known_hosts";

    private final String host;
    private final int port;
    private final String userName;
    private final String password;
    /** 连接和登录的超时（毫秒） */
    private final int timeout;

    private SshClient client;
    private ClientSession session;
    private SftpClient sftp;
    /** 当前目录（绝对路径） */
    private String currentDir;

    public SftpClientImp(String host, int port, String userName, String password, int timeout) {
        this.host = host;
        this.port = port;
        this.userName = userName;
        this.password = password;
        this.timeout = timeout;
    }

    /**
     * 连接、用密码登录并打开 SFTP 通道，当前目录为登录后的默认目录
     */
    public void open() throws IOException {
        client = SshClient.setUpDefaultClient();
        String knownHosts = System.getProperty(KNOWN_HOSTS);
        // Only an unset property falls back to the default known_hosts file.
        Path knownHostsFile = knownHosts == null ? KnownHostEntry.getDefaultKnownHostsFile() : Paths.get(knownHosts);
        // Hosts not found in the file are handed to the reject-all verifier, so an unknown host
        // key ends the connection.
        client.setServerKeyVerifier(new KnownHostsServerKeyVerifier(RejectAllServerKeyVerifier.INSTANCE, knownHostsFile));
        client.start();
        // connect and auth each wait up to timeout milliseconds, and verify throws if the step has
        // not finished by then.
        session = client.connect(userName, host, port).verify(timeout).getSession();
        session.addPasswordIdentity(password);
        session.auth().verify(timeout);
        sftp = SftpClientFactory.instance().createSftpClient(session);
        // The canonical path of "." gives an absolute login directory for resolve to build on.
        currentDir = sftp.canonicalPath(".");
    }

    /**
     * 进入目录，目录不存在时抛出异常
     */
    public void cd(String path) throws IOException {
        String dir = resolve(path);
        // stat throws an SFTP error when the path is missing, and an existing file that is not a
        // directory gets the IOException below.
        if (!sftp.stat(dir).isDirectory()) {
            throw new IOException("not a directory: " + dir);
        }
        // The path is stored in canonical form, so "." and ".." in the argument are resolved by
        // the server.
        currentDir = sftp.canonicalPath(dir);
    }

    /**
     * 逐级创建不存在的目录（已存在的跳过）
     */
    public void mkdirIfDirNotExist(String path) throws IOException {
        String dir = resolve(path);
        StringBuilder current = new StringBuilder();
        // For example, with currentDir /data, a/b resolves to /data/a/b, and /data, /data/a and
        // /data/a/b are checked in turn, creating only the missing ones; empty parts from doubled
        // or leading slashes are skipped.
        for (String part : dir.split("/")) {
            if (part.isEmpty()) {
                continue;
            }
            current.append('/').append(part);
            String sub = current.toString();
            if (!exists(sub)) {
                sftp.mkdir(sub);
            } else if (!sftp.stat(sub).isDirectory()) {
                throw new IOException("not a directory: " + sub);
            }
        }
    }

    /**
     * 把输入流的全部内容写成文件（已有的同名文件被覆盖），写完关闭输入流
     */
    public void put(String fileName, InputStream in) throws IOException {
        // try-with-resources closes both streams, including the caller's input, even when writing
        // fails.
        try (InputStream input = in; OutputStream out = sftp.write(resolve(fileName))) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = input.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        }
    }

    /**
     * 读取文件，返回的流须在 close 之前读完
     */
    public InputStream get(String fileName) throws IOException {
        // The caller owns the returned stream and must close it.
        return sftp.read(resolve(fileName));
    }

    /**
     * 关闭 SFTP 通道、会话和客户端
     */
    public void close() throws IOException {
        // The nested finally blocks make sure the session and the client are still closed even if
        // an earlier close throws.
        try {
            if (sftp != null) {
                sftp.close();
            }
        } finally {
            try {
                if (session != null) {
                    // a graceful close waits for the server's end of the connection, so no read is left pending on the client
                    session.close(false).await(timeout);
                }
            } finally {
                if (client != null) {
                    client.stop();
                }
            }
        }
    }

    private boolean exists(String path) throws IOException {
        try {
            sftp.stat(path);
            return true;
        } catch (SftpException e) {
            // Other SFTP statuses, such as permission denied, are rethrown rather than read as
            // absent.
            if (e.getStatus() == SftpConstants.SSH_FX_NO_SUCH_FILE) {
                return false;
            }
            throw e;
        }
    }

    private String resolve(String path) {
        if (path == null || path.isEmpty()) {
            // A null or empty path stands for the current directory itself.
            return currentDir;
        }
        if (path.startsWith("/")) {
            return path;
        }
        // The parts are joined with exactly one slash, for example / plus a gives /a and /data
        // plus a gives /data/a.
        return currentDir.endsWith("/") ? currentDir + path : currentDir + "/" + path;
    }
}
