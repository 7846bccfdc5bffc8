/*
 * Prepares and removes an instance directory on disk, all around the one instanceDir path fixed at
 * construction. validateAndMakeDir accepts only a missing or empty directory and adds a dumps
 * subfolder. copyTemplatesFromJar unpacks the jar entries under a prefix into the directory, and
 * convertLineEndings rewrites chosen files line by line. delete and deleteSilent remove the whole
 * tree through a post-order walk. Files.copy is called without a replace option, so copying right
 * after validateAndMakeDir has confirmed the directory empty avoids clashes with existing files.
 * Failures surface as ChassisAppInstanceOperationException, with text taken from
 * IMessagesList.Messages.
 */
package com._1c.chassis.app.instance.operations.instance;

import com._1c.chassis.app.instance.operations.ChassisAppInstanceOperationException;
import com._1c.chassis.app.instance.operations.internal.messages.IMessagesList;
import com.e1c.annotations.Nonnull;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.DirectoryIteratorException;
import java.nio.file.DirectoryStream;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.DosFileAttributes;
import java.util.Enumeration;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@link ConcreteInstance} class contains instance directory related operations.
 */
public class ConcreteInstance {

    public static final String TEMPLATES = "templates";
    public static final String INSTANCE = "instance";
    public static final String DUMPS_FOLDER = "dumps";
    /**
     * Evaluates to "templates/instance/". When passed as templatesPath, the trailing slash lets
     * the prefix stripping in copyTemplatesFromJar give relative names:
     * "templates/instance/conf/a.xml" becomes "conf/a.xml".
     */
    public static final String JAR_TEMPLATES_PATH = TEMPLATES + "/" + INSTANCE + "/";
    /**
     * Compared by plain prefix without a slash, so every entry whose name starts with "META-INF"
     * is skipped.
     */
    private static final String META_INF_FOLDER = "META-INF";
    private final Logger logger = LoggerFactory.getLogger(getClass());
    /**
     * Root that every operation here resolves against; it is final and checked non-null in the
     * constructor.
     */
    private final Path instanceDir;


    /**
     * Constructor.
     * @param instanceDir root instance directory.
     */
    public ConcreteInstance(final @Nonnull Path instanceDir) {
        // Rejects null with IllegalArgumentException, so later code can rely on the field being
        // set.
        Preconditions.checkArgument(instanceDir != null, "instanceDir must not be null");
        this.instanceDir = instanceDir;
    }

    /**
     * Creates instance directory if it does not exist.
     * If specified dir is a file throws exception.
     *
     * @throws ChassisAppInstanceOperationException
     */
    public void validateAndMakeDir() {

        // Check instanceDir
        if (!Files.isDirectory(instanceDir)) {

            // The path is not a directory: a regular file in its place is refused, and anything
            // else is treated as missing and created.
            if (Files.isRegularFile(instanceDir)) {
                throw new ChassisAppInstanceOperationException(
                        IMessagesList.Messages.noDirButFileException(instanceDir));
            } else {
                try {
                    // Also creates missing parents, e.g. /opt/x/inst when only /opt exists.
                    Files.createDirectories(instanceDir);
                } catch (IOException e) {
                    throw new ChassisAppInstanceOperationException(
                            IMessagesList.Messages.canNotCreateDirectory(instanceDir), e);
                }
            }

        } else {
            // An existing directory must be empty; one entry from the stream is enough to refuse
            // it, and try-with-resources closes the stream.
            try (DirectoryStream<Path> directoryStream = Files.newDirectoryStream(instanceDir)) {
                if (directoryStream.iterator().hasNext()) {
                    throw new ChassisAppInstanceOperationException(
                            IMessagesList.Messages.dirIsNotEmpty(instanceDir));
                }
            } catch (IOException | DirectoryIteratorException e) {
                // The cause is logged at debug level only; the thrown exception carries just the
                // message.
                logger.debug(e.getMessage(), e);
                throw new ChassisAppInstanceOperationException(
                        IMessagesList.Messages.canNotListThroughDirectory(instanceDir));
            }
        }
        // Fails with IllegalStateException if neither branch left a directory at instanceDir.
        Preconditions.checkState(Files.isDirectory(instanceDir),
                "Instance directory " + instanceDir + " must exist");

        // Check dumps dir
        final Path dumpsDir = instanceDir.resolve(DUMPS_FOLDER);
        if (Files.isRegularFile(dumpsDir)) {
            throw new ChassisAppInstanceOperationException(
                    IMessagesList.Messages.noDirButFileException(dumpsDir));
        } else if (!Files.isDirectory(dumpsDir)) {
            try {
                // createDirectory without parents is enough here because the check above
                // guarantees instanceDir exists.
                Files.createDirectory(dumpsDir);
            } catch (IOException e) {
                throw new ChassisAppInstanceOperationException(
                        IMessagesList.Messages.canNotCreateDirectory(dumpsDir), e);
            }
        }
    }

    /**
     * Delete instance dir catching possible exceptions.
     */
    public void deleteSilent() {

        // Nothing happens when the dir is missing. A failure of the walk or of a single delete is
        // logged as a warning instead of thrown.
        if (Files.isDirectory(instanceDir)) {
            // ChassisAppInstanceOperationException is caught too, because forceDelete wraps each
            // failed delete in it; both kinds end up as a warning instead of being thrown.
            try {
                deleteRecursively();
            } catch (IOException | ChassisAppInstanceOperationException ioException) {
                logger.warn(
                        IMessagesList.Messages.clearDirectoryFailed(instanceDir),
                        ioException);
            }
        }
    }

    /**
     * Delete instance dir throwing ChassisAppInstanceOperationException.
     *
     * @throws ChassisAppInstanceOperationException
     */
    public void delete() throws ChassisAppInstanceOperationException {

        if (Files.isDirectory(instanceDir)) {
            try {
                // An IOException from the walk, such as a failed directory listing, becomes an
                // exception without cause. Wrapped delete failures from forceDelete pass through
                // unchanged.
                deleteRecursively();
            } catch (IOException ioException) {
                logger.trace(ioException.getMessage(), ioException);
                throw new ChassisAppInstanceOperationException(
                        IMessagesList.Messages.clearDirectoryFailed(instanceDir));
            }
        }
    }

    /**
     * Copies templates from the jar file to instance dir.
     *
     * @param jarFile Jar file.
     * @throws ChassisAppInstanceOperationException
     */
    public void copyTemplatesFromJar(final @Nonnull Path jarFile, final @Nonnull String templatesPath) {
        Preconditions.checkArgument(instanceDir != null, "Instance dir must not be null");
        Preconditions.checkArgument(jarFile != null, "Jar file must not be null");

        try (JarFile jar = new JarFile(jarFile.toFile())) {
            final Enumeration<JarEntry> enumEntries = jar.entries();
            while (enumEntries.hasMoreElements()) {
                final JarEntry file = enumEntries.nextElement();
                final String fullEntryName = file.getName();
                // Add folder check to skip META-INF directory
                if (fullEntryName.startsWith(META_INF_FOLDER)) {
                    logger.trace("Skipping templates entry {} cause it is in ignoring folder {}", fullEntryName, META_INF_FOLDER);
                } else if (!fullEntryName.equals(templatesPath) && fullEntryName.startsWith(templatesPath)) {
                    logger.trace("Copying templates entry {}", fullEntryName);

                    // Name without top parent folder
                    final String fileName = fullEntryName.substring(templatesPath.length());
                    final Path f = instanceDir.resolve(fileName);
                    if (file.isDirectory()) { // if its a directory, create it
                        Files.createDirectories(f);
                        continue;
                    }
                    // Files.copy creates no parent directories, so a file entry only copies if its
                    // parent already exists or its directory entry came earlier in archive order.
                    try (InputStream is = jar.getInputStream(file)) {
                        // Without a replace option this fails if the target file already exists.
                        Files.copy(is, f);
                    }

                } else {
                    logger.trace("Skipping templates entry {}", fullEntryName);
                }
            }
        } catch (Exception e) { // NOSONAR
            logger.debug(e.getMessage(), e);
            throw new ChassisAppInstanceOperationException(
                    IMessagesList.Messages.unexpectedInstanceCreationFail(instanceDir));
        }
    }

    /**
     * As a key, uses paths relative to the instance dir, as a value file matcher.
     *
     * @param patterns map consisting pairs directory path/pattern
     */
    public void convertLineEndings(final Map<String, String> patterns) {

        // Each key is resolved against instanceDir, and each value is a regex that must match a
        // whole file name. Only direct children are listed, not subdirectories. For example,
        // "conf" with ".*\\.sh" rewrites conf/start.sh but not conf/sub/a.sh. A missing directory
        // is skipped, and an invalid regex throws from Pattern.compile.
        for (Map.Entry<String, String> entry : patterns.entrySet()) {
            final Path dir = instanceDir.resolve(entry.getKey());
            final Pattern pattern = Pattern.compile(entry.getValue());
            DirectoryStream.Filter<Path> filter = file -> pattern.matcher(file.getFileName().toString()).matches();
            try (DirectoryStream<Path> directoryStream = Files.newDirectoryStream(dir, filter)) {
                directoryStream.forEach(this::convertLineEndings);
            } catch (NoSuchFileException nsfe) {
                logger.trace("Directory {} not found, skipping", dir);
            } catch (IOException | DirectoryIteratorException e) {
                logger.debug(e.getMessage(), e);
                throw new ChassisAppInstanceOperationException(
                        IMessagesList.Messages.canNotListThroughDirectory(instanceDir));
            }



        }
    }

    private void convertLineEndings(final Path path) {
        try {
            // readAllLines decodes UTF-8 and splits on \n, \r\n or \r. Files.write writes each
            // line followed by the platform line separator, so "a\r\nb" becomes "a\nb\n" on Linux.
            // Bytes that are not valid UTF-8 raise an IOException, reported as
            // convertLineEndingsFailed.
            Files.write(path, Files.readAllLines(path));
        } catch (IOException e) {
            logger.trace(e.getMessage(), e);
            throw new ChassisAppInstanceOperationException(
                    IMessagesList.Messages.convertLineEndingsFailed(path));
        }
    }

    /**
     * Delete instance directory recursively.
     *
     * @throws IOException
     */
    private void deleteRecursively() throws IOException {

        Preconditions.checkState(instanceDir != null, "Directory must not be null");
        Preconditions.checkState(Files.isDirectory(instanceDir), "Directory %s should exist", instanceDir);

        // Walks without FOLLOW_LINKS, so a symbolic link is deleted as a file and its target is
        // left alone. Files go in visitFile and each directory in postVisitDirectory after its
        // children, so instanceDir itself is deleted last.
        Files.walkFileTree(instanceDir, new SimpleFileVisitor<Path>() {

            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                forceDelete(file);
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult postVisitDirectory(Path path, IOException exc) throws IOException {
                // A non-null exc means listing this directory failed; rethrowing ends the walk and
                // reaches the caller as IOException.
                if (exc != null) {
                    throw exc;
                }
                forceDelete(path);
                return FileVisitResult.CONTINUE;
            }
        });
    }

    private static void forceDelete(final Path p) {
        Preconditions.checkArgument(p != null, "p must not be null");
        try {
            final BasicFileAttributes attributes = Files.readAttributes(p, BasicFileAttributes.class);
            // Only when the attributes also carry DOS flags are read-only and hidden cleared
            // before the delete, since a read-only file cannot be deleted there. Otherwise the
            // file is deleted directly.
            if (attributes instanceof DosFileAttributes) {
                DosFileAttributes dos = (DosFileAttributes) attributes;
                if (dos.isReadOnly()) {
                    Files.setAttribute(p, "dos:readonly", false);
                }
                if (dos.isHidden()) {
                    Files.setAttribute(p, "dos:hidden", false);
                }
            }
            // Fails on a non-empty directory, which the post-order walk rules out for directories
            // it has emptied.
            Files.delete(p);
        } catch (IOException e) {
            throw new ChassisAppInstanceOperationException(
                    IMessagesList.Messages.canNotDeleteFile(p), e);
        }
    }
}
