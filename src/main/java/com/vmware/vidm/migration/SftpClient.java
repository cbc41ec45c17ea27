package com.vmware.vidm.migration;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.HostKey;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpException;
import com.vmware.vidm.migration.exception.RetryableOperationException;
import com.vmware.vidm.migration.exception.SftpOperationException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.NoRouteToHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SFTP client for file operations with retry mechanism.
 * This class provides a robust SFTP client with automatic retry functionality
 * for connection and file operations.
 */
public class SftpClient implements AutoCloseable {

    private static final Logger logger = LoggerFactory.getLogger(SftpClient.class);

    /**
     * This counts total attempts, not retries after the first. The defaults give 3 calls and 2
     * waits of 2000 ms, so at most 4 s of sleeping per operation.
     */
    private static final int DEFAULT_MAX_RETRIES = 3;
    private static final long DEFAULT_RETRY_DELAY_MILLIS = 2000;

    private static final String STRICT_HOST_KEY_CHECKING = "StrictHostKeyChecking";
    private static final String NO_VALUE = "no";
    private static final String PREFERRED_AUTHENTICATIONS = "PreferredAuthentications";
    private static final String NONE_VALUE = "none";

    private static final String DIRECTORY_PATH_VALIDATION_ERROR = "Directory path cannot be null or empty";

    /**
     * Only this exception type makes executeWithRetry try again. Each operation wraps its own
     * failures in it, and any other exception ends the retry loop at once.
     */
    @FunctionalInterface
    private interface RetryableOperation<T> {
        T execute() throws RetryableOperationException;
    }

    /**
     * Builds the exception thrown to the caller from the last failure or from the interrupt that
     * cut the waiting short.
     */
    @FunctionalInterface
    private interface ExceptionFactory<E extends RuntimeException> {
        E create(Throwable cause);
    }

    private final Session session;
    /**
     * Stays null until connectWithRetry succeeds in opening the channel.
     */
    private ChannelSftp sftpChannel;
    private final int maxRetries;
    private final long retryDelayMillis;

    /**
     * Creates a new SftpClient with default retry settings.
     *
     * @param host SFTP server hostname
     * @param port SFTP server port
     * @param username SFTP username
     * @param password SFTP password
     * @throws SftpOperationException if session initialization fails
     */
    public SftpClient(final String host, final int port, final String username, final String password) throws SftpOperationException {
        this(host, port, username, password, DEFAULT_MAX_RETRIES, DEFAULT_RETRY_DELAY_MILLIS);
    }

    /**
     * Creates a new SftpClient with custom retry settings.
     *
     * @param host SFTP server hostname
     * @param port SFTP server port
     * @param username SFTP username
     * @param password SFTP password
     * @param maxRetries Maximum number of retry attempts
     * @param retryDelayMillis Delay between retry attempts in milliseconds
     * @throws SftpOperationException if session initialization fails
     */
    public SftpClient(final String host, final int port, final String username, final String password,
                      final int maxRetries, final long retryDelayMillis) throws SftpOperationException {
        // This count is used by every operation except connectWithRetry, which takes its own.
        this.maxRetries = maxRetries;
        this.retryDelayMillis = retryDelayMillis;

        logger.info("Initializing SFTP session to {}:{} with max retries: {}", host, port, maxRetries);

        // No network traffic happens here. The session is only configured, and connecting is left
        // to connectWithRetry.
        try {
            JSch jsch = new JSch();
            // On connect, the server's host key is checked against the entries in this file.
            jsch.setKnownHosts("/opt/vmware/idm/accesscontrol/config/known_hosts");
            this.session = jsch.getSession(username, host, port);
            this.session.setPassword(password);

            java.util.Properties config = new java.util.Properties();
            this.session.setConfig(config);

            logger.info("SFTP session initialized successfully.");
        } catch (JSchException e) {
            logger.error("Failed to initialize SFTP session to {}:{}", host, port, e);
            // Session setup is not retried; the JSchException is wrapped and thrown at once.
            throw SftpOperationException.connectionFailure(e);
        }
    }

    /**
     * Connects to the SFTP server with retry mechanism.
     * Establishes both session and channel connections.
     *
     * @param maxRetries Maximum number of connection attempts
     * @param connectionTimeout Connection timeout in milliseconds
     * @throws SftpOperationException if connection fails after all retry attempts
     */
    public void connectWithRetry(final int maxRetries, final int connectionTimeout) {
        executeWithRetry("connect to SFTP", maxRetries, () -> {
            try {
                logger.info("Connecting to SFTP...");

                if (!session.isConnected()) {
                    session.connect(connectionTimeout);
                }
                sftpChannel = (ChannelSftp) session.openChannel("sftp");
                sftpChannel.connect(connectionTimeout);

                logger.info("SFTP connection established successfully.");
                return null;
            } catch (Exception e) {
                throw RetryableOperationException.executionFailure("connect to SFTP", e);
            }
        }, SftpOperationException::connectionFailure);
    }

    /**
     * Connects without credentials only to read the server's host key, then returns its
     * fingerprint as JSch formats it.
     */
    public static String getServerFingerprint(String host, int port) throws JSchException, NoRouteToHostException {
        JSch jsch = new JSch();
        HostKey hostKey = getHostKey(jsch, host, port);
        return hostKey.getFingerPrint(jsch);
    }

    /**
     * The host key is exchanged before authentication. Offering no auth method ("none") and
     * skipping strict checking therefore still yields the key of a host not yet in known_hosts.
     * The user name plays no part, since no credentials are offered.
     */
    public static HostKey getHostKey(JSch jsch, String host, int port)
            throws JSchException, NoRouteToHostException {
        String user = "ignored";
        Session session = jsch.getSession(user, host, port);
        session.setConfig(STRICT_HOST_KEY_CHECKING, NO_VALUE);
        session.setConfig(PREFERRED_AUTHENTICATIONS, NONE_VALUE);

        HostKey hostKey = null;
        try {
            session.connect(5000);
            hostKey = session.getHostKey();
        } catch (JSchException e) {
            // Authentication is expected to fail here. A key captured before the failure is still
            // returned, and the exception is rethrown only when no key was received.
            Throwable cause = e.getCause();
            // Unwrapped so callers can tell an unreachable host apart from other SSH failures.
            if (cause instanceof NoRouteToHostException) {
                throw (NoRouteToHostException) cause;
            }
            if (session.getHostKey() == null) {
                throw e;
            }
            hostKey = session.getHostKey();
        } finally {
            // The session is closed on every path, whether the key was read, the call threw, or
            // authentication failed.
            if (session.isConnected()) {
                session.disconnect();
            }
        }

        if (hostKey != null) {
            return hostKey;
        }
        // Reached only when the connect returned normally but no key was recorded.
        throw new JSchException("Failed to retrieve host key fingerprint");
    }

    /**
     * Uploads file content to a remote SFTP path with retry mechanism.
     *
     * @param data Raw byte content to upload
     * @param remotePath Target path on the SFTP server
     * @throws SftpOperationException if upload fails after all retry attempts
     */
    public void uploadFile(final byte[] data, final String remotePath) {
        // Each attempt reads the whole byte array again from a fresh stream. A failed partial
        // upload is simply written again from the start.
        executeWithRetry("upload file to " + remotePath, () -> {
            try (ByteArrayInputStream bis = new ByteArrayInputStream(data)) {

                ensureChannelConnected();
                sftpChannel.put(bis, remotePath);

                logger.info("Successfully uploaded file to SFTP path: {}", remotePath);
                return null;
            } catch (Exception e) {
                throw RetryableOperationException.executionFailure("upload file to " + remotePath, e);
            }
        }, SftpOperationException::uploadFailure);
    }

    /**
     * Gets an OutputStream for writing to a remote SFTP path with retry mechanism.
     *
     * <p><b>Important:</b> The caller is responsible for closing the stream.
     *
     * @param remotePath Target path on the SFTP server
     * @return OutputStream for writing data
     * @throws SftpOperationException if operation fails after all retry attempts
     */
    public OutputStream getOutputStream(final String remotePath) {
        // Only opening the stream is retried. Failures while the caller writes to it are not
        // retried and surface from the stream itself.
        return executeWithRetry("get output stream for " + remotePath, () -> {
            try {
                ensureChannelConnected();
                return sftpChannel.put(remotePath);
            } catch (SftpException | RuntimeException e) {
                throw RetryableOperationException.executionFailure("get output stream for " + remotePath, e);
            }
        }, SftpOperationException::uploadFailure);
    }

    /**
     * Inside the retry lambdas this exception is caught and wrapped, so a missing channel uses up
     * every attempt and delay before failing.
     */
    private void ensureChannelConnected() {
        if (sftpChannel == null || !sftpChannel.isConnected()) {
            throw SftpOperationException.connectionFailure(
                new IllegalStateException("SFTP channel is not connected. Call connectWithRetry() first.")
            );
        }
    }

    /**
     * Validates and splits a remote directory path into its component folders.
     *
     * @param remoteDir The remote directory path to validate and split
     * @return Array of split folder path components, or empty array if the path is blank
     */
    private String[] validateAndSplitPath(final String remoteDir) {
        // Blank and null input both mean "nothing to create", not an error.
        if (StringUtils.isBlank(remoteDir)) {
            logger.debug("Remote directory path is blank, skipping creation.");
            return new String[0];
        }

        // A leading or doubled slash yields empty parts, which the caller skips. For example,
        // "/idm//backup" splits into ["", "idm", "", "backup"].
        return remoteDir.split("/");
    }

    /**
     * Checks if a directory exists at the specified SFTP path.
     *
     * @param directoryPath The directory path to validate
     * @return true if directory exists, false otherwise
     * @throws IllegalArgumentException if directoryPath is null or empty
     */
    private boolean directoryExists(final String directoryPath) {
        // stat succeeds for any existing entry, so a regular file at this path also counts as
        // existing. Only SSH_FX_NO_SUCH_FILE means absent; any other error fails at once without
        // retry.
        if (StringUtils.isBlank(directoryPath)) {
            throw new IllegalArgumentException(DIRECTORY_PATH_VALIDATION_ERROR);
        }

        try {
            ensureChannelConnected();
            sftpChannel.stat(directoryPath);
            return true;
        } catch (SftpException statEx) {
            if (statEx.id == ChannelSftp.SSH_FX_NO_SUCH_FILE) {
                return false;
            }
            logger.error("Failed to stat remote directory: {}", directoryPath, statEx);
            throw SftpOperationException.folderStatFailure(
                "Could not stat directory: " + directoryPath, statEx);
        }
    }

    /**
     * Creates a directory at the specified SFTP path with retry mechanism.
     *
     * @param directoryPath The directory path to create
     * @throws IllegalArgumentException if directoryPath is null or empty
     * @throws SftpOperationException if directory creation fails after all retry attempts
     */
    private void createDirectoryWithRetry(final String directoryPath) {
        if (StringUtils.isBlank(directoryPath)) {
            throw new IllegalArgumentException(DIRECTORY_PATH_VALIDATION_ERROR);
        }

        executeWithRetry("create directory " + directoryPath, () -> {
            try {
                logger.debug("Creating remote directory: {}", directoryPath);
                ensureChannelConnected();
                sftpChannel.mkdir(directoryPath);
                logger.debug("Successfully created directory: {}", directoryPath);
                return null;
            } catch (Exception e) {
                throw RetryableOperationException.executionFailure("create directory " + directoryPath, e);
            }
        }, ex -> SftpOperationException.folderCreationFailure(
            "Could not create directory: " + directoryPath, ex));
    }

    /**
     * Ensures a single directory exists at the specified SFTP path.
     * Checks if the directory already exists, and creates it if necessary.
     *
     * @param directoryPath The directory path to ensure exists
     * @throws IllegalArgumentException if directoryPath is null or empty
     * @throws SftpOperationException if there's an error checking or creating the directory
     */
    private void ensureSingleDirectoryExists(final String directoryPath) {
        // The existence check runs once, before the creation attempts. A directory that appears
        // between attempts makes the remaining mkdir attempts fail.
        if (directoryExists(directoryPath)) {
            logger.debug("Directory already exists: {}", directoryPath);
            return;
        }

        createDirectoryWithRetry(directoryPath);
    }

    /**
     * Ensures that the specified remote directory exists, creating any missing directories in the path.
     * Splits the path into parts and iterates through each segment, checking its existence and creating
     * it if necessary. Uses retry mechanism for resilience against transient failures.
     * A blank path is skipped.
     *
     * @param remoteDir The remote directory path to ensure exists
     * @throws SftpOperationException if there's an error checking or creating directories after all retries
     */
    public void ensureRemoteDirectoryExists(final String remoteDir) {
        String[] folders = validateAndSplitPath(remoteDir);

        if (folders.length == 0) {
            return;
        }

        logger.info("Ensuring remote directory exists: {}", remoteDir);
        String currentPath = StringUtils.EMPTY;

        // Each prefix is created in turn because mkdir does not create parents. For example,
        // "/idm/backup" ensures "./idm" first and then "./idm/backup".
        for (String folder : folders) {
            if (!StringUtils.isBlank(folder)) {
                currentPath = currentPath.isEmpty() ? folder : currentPath + "/" + folder;

                // The resulting path is relative, so the prefixes resolve against the SFTP
                // session's starting directory rather than the server root.
                String pathToEnsure = toRelativePath(currentPath);
                ensureSingleDirectoryExists(pathToEnsure);
            }
        }

        logger.info("Successfully ensured remote directory exists: {}", remoteDir);
    }

    /**
     * Lists files in a remote SFTP directory with retry mechanism.
     * Returns only file names, excluding directories.
     *
     * @param remotePath The remote directory path to list
     * @return List of file names in the directory (excluding directories)
     * @throws IllegalArgumentException if remotePath is null or empty
     * @throws SftpOperationException if listing fails after all retry attempts
     */
    public List<String> listFiles(final String remotePath) {
        if (StringUtils.isBlank(remotePath)) {
            throw new IllegalArgumentException("Remote path cannot be null or empty");
        }

        return executeWithRetry("list files in " + remotePath, () -> {
            try {
                ensureChannelConnected();
                // The listing includes "." and "..", which the filter below drops along with
                // subdirectories.
                List<ChannelSftp.LsEntry> entries = new ArrayList<>(sftpChannel.ls(remotePath));
                List<String> fileNames = new ArrayList<>();

                for (ChannelSftp.LsEntry entry : entries) {
                    if (!entry.getAttrs().isDir() && !isNavigationEntry(entry.getFilename())) {
                        fileNames.add(entry.getFilename());
                    }
                }

                logger.info("Successfully listed {} files in {}", fileNames.size(), remotePath);
                return fileNames;
            } catch (Exception e) {
                throw RetryableOperationException.executionFailure("list files in " + remotePath, e);
            }
        }, ex -> SftpOperationException.listFailure(remotePath, ex));
    }

    /**
     * Downloads file content from a remote SFTP path to byte array.
     *
     * @param remoteFilePath Full path to the file on the SFTP server
     * @return File content as byte array
     * @throws IllegalArgumentException if remoteFilePath is null or empty
     * @throws SftpOperationException if download fails after all retry attempts
     */
    public byte[] downloadFile(final String remoteFilePath) {
        if (StringUtils.isBlank(remoteFilePath)) {
            throw new IllegalArgumentException("Remote file path cannot be null or empty");
        }

        return executeWithRetry("download file from " + remoteFilePath, () -> {
            // Each attempt gets a new buffer, so bytes from a failed partial read never reach the
            // result. The whole file is held in memory.
            try (ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
                ensureChannelConnected();
                sftpChannel.get(remoteFilePath, baos);

                byte[] result = baos.toByteArray();
                logger.info("Successfully downloaded file from {} ({} bytes)", remoteFilePath, result.length);

                return result;
            } catch (Exception e) {
                throw RetryableOperationException.executionFailure("download file from " + remoteFilePath, e);
            }
        }, SftpOperationException::downloadFileFailure);
    }

    /**
     * Gets an InputStream for reading from a remote SFTP path with retry mechanism.
     *
     * <p><b>Important:</b> The caller is responsible for closing the stream.
     *
     * @param remoteFilePath Full path to the file on the SFTP server
     * @return InputStream for reading data
     * @throws SftpOperationException if the path is blank or the operation fails after all retry attempts
     */
    public java.io.InputStream getInputStream(final String remoteFilePath) {
        // Unlike downloadFile, a blank path here raises SftpOperationException instead of
        // IllegalArgumentException.
        if (StringUtils.isBlank(remoteFilePath)) {
            throw SftpOperationException.invalidFilePath("Remote file path cannot be null or empty");
        }

        return executeWithRetry("get input stream for " + remoteFilePath, () -> {
            try {
                ensureChannelConnected();
                return sftpChannel.get(remoteFilePath);
            } catch (SftpException | RuntimeException e) {
                throw RetryableOperationException.executionFailure("get input stream for " + remoteFilePath, e);
            }
        }, SftpOperationException::downloadFileFailure);
    }

    /**
     * Lists all entries in an SFTP directory with retry mechanism.
     *
     * @param sftpPath The SFTP path to list
     * @return List of directory entries
     * @throws IllegalArgumentException if sftpPath is null or empty
     * @throws SftpOperationException if listing fails after all retry attempts
     */
    private List<ChannelSftp.LsEntry> listDirectoryWithRetry(final String sftpPath) {
        if (StringUtils.isBlank(sftpPath)) {
            throw new IllegalArgumentException("SFTP path cannot be null or empty");
        }

        return executeWithRetry("list directory " + sftpPath, () -> {
            try {
                ensureChannelConnected();
                // The raw entries, including "." and "..", are returned for the caller to filter.
                return new ArrayList<>(sftpChannel.ls(sftpPath));
            } catch (Exception e) {
                throw RetryableOperationException.executionFailure("list directory " + sftpPath, e);
            }
        }, ex -> SftpOperationException.listFailure(sftpPath, ex));
    }

    /**
     * Deletes a file from the SFTP server with retry mechanism.
     *
     * @param filePath The SFTP path of the file to delete
     * @throws IllegalArgumentException if filePath is null or empty
     * @throws SftpOperationException if deletion fails after all retry attempts
     */
    private void deleteFileWithRetry(final String filePath) {
        if (StringUtils.isBlank(filePath)) {
            throw new IllegalArgumentException("File path cannot be null or empty");
        }

        logger.info("Deleting file: {}", filePath);

        executeWithRetry("delete file " + filePath, () -> {
            try {
                ensureChannelConnected();
                sftpChannel.rm(filePath);
                logger.debug("Successfully deleted file: {}", filePath);
                return null;
            } catch (Exception e) {
                throw RetryableOperationException.executionFailure("delete file " + filePath, e);
            }
        }, ex -> SftpOperationException.deleteFailure(filePath, ex));
    }

    /**
     * Recursively deletes a directory and its contents with retry mechanism.
     *
     * @param directoryPath The SFTP path of the directory to delete
     * @throws IllegalArgumentException if directoryPath is null or empty
     * @throws SftpOperationException if deletion fails after all retry attempts
     */
    private void deleteDirectoryRecursiveWithRetry(final String directoryPath) {
        if (StringUtils.isBlank(directoryPath)) {
            throw new IllegalArgumentException(DIRECTORY_PATH_VALIDATION_ERROR);
        }

        logger.info("Found subdirectory: {} - starting recursive deletion...", directoryPath);

        // Each retry reruns the whole subtree deletion, whose own steps retry as well. With 3
        // attempts per level, a lasting failure one level down is tried 9 times. Entries already
        // removed are absent from the next listing, so a rerun continues with what remains.
        executeWithRetry("recursively delete directory " + directoryPath, () -> {
            try {
                deleteDirectoryRecursive(directoryPath);
                logger.debug("Successfully deleted directory recursively: {}", directoryPath);
                return null;
            } catch (Exception e) {
                throw RetryableOperationException.executionFailure("recursively delete directory " + directoryPath, e);
            }
        }, ex -> {
            if (ex instanceof SftpOperationException) {
                return (SftpOperationException) ex;
            }
            return SftpOperationException.deleteFailure(directoryPath, ex);
        });
    }

    /**
     * Processes a single directory entry and deletes it.
     *
     * @param entry      Directory entry from LS command
     * @param parentPath Path of the parent directory
     * @throws IllegalArgumentException if entry or parentPath is null
     * @throws SftpOperationException   if deletion fails after all retry attempts
     */
    private void processDirectoryEntry(final ChannelSftp.LsEntry entry, final String parentPath) {
        if (entry == null) {
            throw new IllegalArgumentException("Directory entry cannot be null");
        }
        if (parentPath == null) {
            throw new IllegalArgumentException("Parent path cannot be null");
        }

        String entryName = entry.getFilename();

        // Skip navigation entries
        if (isNavigationEntry(entryName)) {
            return;
        }

        // The parent path is already relative, so children stay relative too. For example, "./idm"
        // and "b" give "./idm/b".
        String fullPath = parentPath + "/" + entryName;

        if (entry.getAttrs().isDir()) {
            deleteDirectoryRecursiveWithRetry(fullPath);
        } else {
            deleteFileWithRetry(fullPath);
        }
    }

    /**
     * Checks if an entry name is a navigation entry (current or parent directory).
     *
     * @param entryName The entry name to check
     * @return true if it's a navigation entry, false otherwise
     */
    private boolean isNavigationEntry(final String entryName) {
        return ".".equals(entryName) || "..".equals(entryName);
    }

    /**
     * Converts an absolute Unix-style path to a relative path by prefixing with "./".
     * If the path is already relative (starts with "./"), it is left unchanged.
     * Backslashes are not converted to slashes, as the code assumes Unix-style paths.
     *
     * @param path The absolute path to normalize (e.g., "/idm/backup/path")
     * @return The path prefixed with "./" (e.g., "./idm/backup/path"), or unchanged if already relative or blank
     */
    public static String toRelativePath(final String path) {
        if (StringUtils.isBlank(path)) {
            return path;
        }
        if (path.startsWith("./")) {
            return path;
        }
        String stripped = path.startsWith("/")
                ? path.substring(1) : path;
        return "./" + stripped;
    }

    /**
     * Recursively deletes a directory and its contents from the SFTP server.
     *
     * @param sftpPath The SFTP path of the directory to delete
     * @throws IllegalArgumentException if sftpPath is null or empty
     * @throws SftpOperationException if deletion fails after all retry attempts
     */
    public void deleteDirectoryRecursive(final String sftpPath) {
        if (StringUtils.isBlank(sftpPath)) {
            throw new IllegalArgumentException("SFTP path cannot be null or empty");
        }

        // Convert absolute path to relative path, without a trailing slash, which rmdir refuses on some servers
        String normalizedPath = StringUtils.removeEnd(toRelativePath(sftpPath), "/");
        logger.info("Attempting to delete directory recursively: {}", normalizedPath);

        // Listed once, before any deletion. Entries added afterwards are not deleted and make the
        // final rmdir fail.
        List<ChannelSftp.LsEntry> entries = listDirectoryWithRetry(normalizedPath);

        // Process each entry
        for (ChannelSftp.LsEntry entry : entries) {
            processDirectoryEntry(entry, normalizedPath);
        }

        // Remove the now-empty directory itself
        executeWithRetry("delete empty directory " + normalizedPath, () -> {
            try {
                ensureChannelConnected();
                // rmdir fails while any entry remains, so it has to run after every child has been
                // deleted.
                sftpChannel.rmdir(normalizedPath);
                logger.info("Successfully deleted directory: {}", normalizedPath);
                return null;
            } catch (Exception e) {
                throw RetryableOperationException.executionFailure("delete empty directory " + normalizedPath, e);
            }
        }, ex -> SftpOperationException.deleteFailure(normalizedPath, ex));
    }

    /**
     * Sleeps between retry attempts.
     * Default implementation uses Thread.sleep(). Can be overridden by subclasses.
     *
     * @param millis Milliseconds to sleep
     * @throws InterruptedException if the thread is interrupted
     */
    protected void sleepBetweenRetries(final long millis) throws InterruptedException {
        // Called only between attempts, never after the last one. Subclasses can override it to
        // shorten or skip the wait.
        Thread.sleep(millis);
    }

    /**
     * Generic retry mechanism for SFTP operations.
     *
     * @param operationName Name of the operation for logging
     * @param maxRetries Maximum number of retry attempts
     * @param operation The operation to execute
     * @param exceptionFactory Factory to create the final exception if all retries fail
     * @param <T> Return type of the operation
     * @return Result of the operation
     * @throws SftpOperationException if all retry attempts fail
     */
    private <T> T executeWithRetry(final String operationName, final int maxRetries,
                                    final RetryableOperation<T> operation,
                                    final ExceptionFactory<SftpOperationException> exceptionFactory) {
        // With a non-positive maxRetries the operation never runs, and the factory receives a null
        // cause.
        int attempt = 0;
        RetryableOperationException lastException = null;

        while (attempt < maxRetries) {
            try {
                // Any exception other than RetryableOperationException escapes at once, without
                // the factory and without further attempts.
                return operation.execute();
            } catch (RetryableOperationException ex) {
                lastException = ex;
                attempt++;

                logger.warn("Attempt {} to {} failed: {}", attempt, operationName, ex.getMessage());

                if (attempt >= maxRetries) {
                    logger.error("All {} attempts to {} failed", maxRetries, operationName, ex);
                    throw exceptionFactory.create(ex);
                }

                try {
                    sleepBetweenRetries(retryDelayMillis);
                } catch (InterruptedException ie) {
                    // Restores the interrupt flag so the caller can see the interrupt, and stops
                    // retrying instead of continuing.
                    Thread.currentThread().interrupt();
                    throw exceptionFactory.create(ie);
                }
            }
        }

        // Reached only when maxRetries is not positive
        throw exceptionFactory.create(lastException);
    }

    /**
     * Generic retry mechanism for SFTP operations using default retry count.
     *
     * @param operationName Name of the operation for logging
     * @param operation The operation to execute
     * @param exceptionFactory Factory to create the final exception if all retries fail
     * @param <T> Return type of the operation
     * @return Result of the operation
     * @throws SftpOperationException if all retry attempts fail
     */
    private <T> T executeWithRetry(final String operationName,
                                    final RetryableOperation<T> operation,
                                    final ExceptionFactory<SftpOperationException> exceptionFactory) {
        return executeWithRetry(operationName, maxRetries, operation, exceptionFactory);
    }

    /**
     * Closes the SFTP channel and session.
     * Ensures proper cleanup of resources.
     */
    @Override
    public void close() {
        // Each disconnect has its own try block, so a failing channel disconnect does not stop the
        // session disconnect. The channel is closed first because it runs over the session.
        try {
            if (sftpChannel != null && sftpChannel.isConnected()) {
                sftpChannel.disconnect();
                logger.info("SFTP channel disconnected successfully.");
            }
        } catch (Exception e) {
            logger.warn("Error while disconnecting SFTP channel: {}", e.getMessage());
        }

        try {
            // The isConnected guards make a second close call do nothing.
            if (session != null && session.isConnected()) {
                session.disconnect();
                logger.info("SFTP session disconnected successfully.");
            }
        } catch (Exception e) {
            logger.warn("Error while disconnecting SFTP session: {}", e.getMessage());
        }
    }

    /**
     * Checks if the SFTP client is connected.
     *
     * @return true if both session and channel are connected
     */
    public boolean isConnected() {
        // A session whose channel never opened reports false, because both the session and the
        // channel must be up.
        return session != null && session.isConnected()
                && sftpChannel != null && sftpChannel.isConnected();
    }
}
