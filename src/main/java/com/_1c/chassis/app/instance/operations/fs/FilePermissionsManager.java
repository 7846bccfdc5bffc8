package com._1c.chassis.app.instance.operations.fs;

import com._1c.chassis.app.instance.operations.ChassisAppInstanceOperationException;
import com._1c.chassis.app.instance.operations.internal.messages.IMessagesList;
import com._1c.chassis.app.instance.operations.os.service.WinExeDefaults;
import com._1c.chassis.gears.env.IEnvironment;
import com._1c.chassis.gears.env.OsType;
import com._1c.chassis.gears.process.IRoutineExecutor;
import com._1c.chassis.gears.process.IRoutineOut;
import com._1c.chassis.gears.process.ProcessExternalException;
import com._1c.chassis.gears.process.RoutineExecutionException;
import com._1c.chassis.gears.process.executors.RoutineExecutor;
import com.e1c.annotations.Nullable;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.AclEntry;
import java.nio.file.attribute.AclEntryFlag;
import java.nio.file.attribute.AclEntryPermission;
import java.nio.file.attribute.AclEntryType;
import java.nio.file.attribute.AclFileAttributeView;
import java.nio.file.attribute.FileOwnerAttributeView;
import java.nio.file.attribute.GroupPrincipal;
import java.nio.file.attribute.PosixFileAttributeView;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.UserPrincipal;
import java.nio.file.attribute.UserPrincipalLookupService;
import java.nio.file.attribute.UserPrincipalNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Assign privileges for file/dir for folder in recursive manner also supports SELinux privileges (folder only)
 * <p/>
 * There is only implementation to set up permissions per file for all Operating systems
 */
public class FilePermissionsManager {

    /**
     * Arrays.asList gives a fixed-size list, so callers copy it before appending the user name;
     * calling add on it directly would throw.
     */
    private static final List<String> ID_GROUP_COMMAND = Arrays.asList("id", "-g", "-n");
    /**
     * Invoked by bare name and found through PATH; its presence is probed with "where" before use.
     */
    private static final String XCACLS_COMMAND = "xcacls";
    private static final String SUBINACL_COMMAND = "subinacl";

    private final Logger logger = LoggerFactory.getLogger(getClass());
    private final IEnvironment environment;

    /**
     * Constructor
     *
     * @param environment provider of the properties {@link com._1c.chassis.gears.env.IEnvironment}
     */
    @Inject
    public FilePermissionsManager(IEnvironment environment) {
        Preconditions.checkArgument(environment != null, "environment must not be null");

        this.environment = environment;
    }

    /**
     * Assign privileges to directory for final user recursive.
     * <p/>
     * Automatically detects the supporting of SELinux. If it does, then marks the directory with
     * the {@code var_run_t} context and restores the contexts recursively.
     * <p/>
     * If SELinux exists, you should have administrators privileges for chassis2 tool
     *
     * @param owner User name or User name + Group name for Dir for setting up. <p/>
     *              Use colon between user and group concatenations. For example, "vagrant:vagrant" or "postgres"
     *              <p/><u>Windows:</u> For example, "Everyone"
     * @param path  Directory path for setting up.
     */
    public void assignPrivilegesRecursive(String owner, Path path) {
        // Owner is validated before anything on disk changes. Ownership and modes are applied to
        // the whole tree first, and SELinux tagging runs only afterwards.
        Preconditions.checkArgument(!Strings.isNullOrEmpty(owner), "owner must not be null or empty");
        assignFilesPrivilegesRecursive(owner, path);

        // True only on Linux when getenforce could be run; on every other host this step is
        // skipped silently.
        if (isSeLinuxAvailable()) {
            logger.info(IMessagesList.Messages.seLinuxIsExistTrySetTags());
            setSeLinuxTags(path);
        }
    }

    /**
     * Assign privileges to directory or file for final user NON-recursive.
     *
     * @param owner User name or User name + Group name for Dir for setting up. <p/>
     *              Use colon between user and group concatenations. For example, "vagrant:vagrant" or "postgres"
     *              <p/><u>Windows:</u> For example, "Everyone"
     * @param path  Directory or file path for setting up.
     */
    public void assignFilePrivileges(String owner, Path path) {
        Preconditions.checkArgument(!Strings.isNullOrEmpty(owner), "owner must not be null or empty");
        setFilePermissions(owner, path);
    }

    /**
     * Set up SELinux file context tags: registers the {@code var_run_t} context for the directory
     * and everything below it with semanage, then applies it recursively with restorecon
     *
     * @param appHomeDir directory to tag
     */
    private void setSeLinuxTags(Path appHomeDir) {
        try {
            // Order matters: semanage only registers the context rule, and restorecon then
            // relabels existing files from the registered rules. Swapping them would relabel with
            // the old rules.
            RoutineExecutor.builder()
                    .logger(logger)
                    .command(makeSeLinuxSemanageCommand(appHomeDir.toAbsolutePath()))
                    .build()
                    .proc();

            RoutineExecutor.builder()
                    .logger(logger)
                    .command(makeSeLinuxRestoreconCommand(appHomeDir.toAbsolutePath()))
                    .build()
                    .proc();
        } catch (ProcessExternalException | RoutineExecutionException e) {
            // Either command failing aborts the call. Permissions and owners set by the recursive
            // walk stay in place.
            throw new ChassisAppInstanceOperationException(
                    IMessagesList.Messages.unableSetTagsSemanageOrRestorecon(), e);
        }
    }

    /**
     * Check for availability of SELinux on current host by 'getenforce' command
     *
     * @return SELinux status
     */
    private boolean isSeLinuxAvailable() {
        if (!environment.getOsType().equals(OsType.LINUX)) {
            return false;
        }

        try {
            // The outcome of check() is taken as the answer; failing to run the command counts as
            // "no SELinux" rather than an error.
            return RoutineExecutor.builder()
                    .logger(logger)
                    .command("getenforce")
                    .build()
                    .check();
        } catch (ProcessExternalException | RoutineExecutionException e) {
            // Logged only at debug, so a host without getenforce never aborts permission
            // assignment.
            logger.debug(IMessagesList.Messages.seLinuxCheckException(), e);
            return false;
        }
    }

    /**
     * Prepare list of files for assigning to permissions file for recursive mode
     *
     * @param user    user name
     * @param appPath application home file
     */
    private void assignFilesPrivilegesRecursive(String user, Path appPath) {
        // Each node is handled before its children. The recursion depth grows with the depth of
        // the directory tree. Symbolic links are not followed, so the walk stays inside the tree.
        setFilePermissions(user, appPath);

        if (Files.isDirectory(appPath, LinkOption.NOFOLLOW_LINKS)) {
            // Only IOException from the directory stream is translated here. Exceptions from the
            // recursive calls propagate unchanged, and the stream is closed either way.
            try (DirectoryStream<Path> stream = Files.newDirectoryStream(appPath)) {
                stream.forEach(path -> assignFilesPrivilegesRecursive(user, path));
            } catch (IOException e) {
                logger.debug(e.getMessage(), e);
                // The original IOException is logged at debug and is not attached as the cause.
                throw new ChassisAppInstanceOperationException(
                        IMessagesList.Messages.canNotListThroughDirectory(appPath));
            }
        }
    }

    /**
     * Set OS specific file permissions to file on the local file system
     *
     * @param user    user name
     * @param appPath application home file
     */
    private void setFilePermissions(String user, Path appPath) {
        // The branch is chosen from the environment's OS type, not from what the file system
        // supports.
        final OsType osType = environment.getOsType();

        if (OsType.LINUX.equals(osType)) {
            setLinuxFilePermissions(user, appPath);
        } else if (OsType.WINDOWS.equals(osType)) {
            setWindowsFilePermissions(user, appPath);
        } else {
            // Any other OS fails on the very first path, before anything is changed.
            throw new IllegalStateException("Unsupported OS: " + osType);
        }
    }

    /**
     * Sets Posix file permissions to file or links in Linux (only) file system
     *
     * @param owner   user name
     * @param appPath application home file
     */
    private void setLinuxFilePermissions(String owner, Path appPath) {
        PosixFileAttributeView view = Files.getFileAttributeView(
                appPath, PosixFileAttributeView.class, LinkOption.NOFOLLOW_LINKS);

        // A null view means the file system has no POSIX attributes; the heuristic path then tries
        // ACL or owner-only views.
        if (view != null) {
            setPosixFilePermissions(view, owner, appPath);
        } else {
            setHeuristicFilePermissions(owner, appPath);
        }
    }

    /**
     * Set up posix file permissions to chassis dir
     *
     * @param view    posix specific file view
     * @param owner   user name
     * @param appPath application home file
     */
    private void setPosixFilePermissions(PosixFileAttributeView view, String owner, Path appPath) {
        Preconditions.checkArgument(view != null, "view must not be null");
        Preconditions.checkArgument(!Strings.isNullOrEmpty(owner), "owner must not be null or empty");
        Preconditions.checkArgument(appPath != null, "path must not be null");

        // A regular file ends up as rw-rw---- (660) and a directory as rwxrwx--- (770); others get
        // no access.
        Set<PosixFilePermission> perms = new HashSet<>();
        perms.add(PosixFilePermission.OWNER_READ);
        perms.add(PosixFilePermission.OWNER_WRITE);
        perms.add(PosixFilePermission.GROUP_READ);
        perms.add(PosixFilePermission.GROUP_WRITE);

        // Execute on a directory is what lets owner and group traverse it.
        if (appPath.toFile().isDirectory()) {
            perms.add(PosixFilePermission.OWNER_EXECUTE);
            perms.add(PosixFilePermission.GROUP_EXECUTE);
        }

        try {
            // Modes are set before ownership. Because all three steps share one try, an
            // IOException here leaves owner and group unchanged. A link gets no mode, since
            // setting one would change its target.
            if (!Files.isSymbolicLink(appPath)) {
                Files.setPosixFilePermissions(appPath, perms);
            }

            // Limit 2 splits only at the first colon. "vagrant:vagrant" gives user "vagrant" and
            // group "vagrant". "postgres" gives group null. "a:b:c" gives user "a" and group
            // "b:c". "postgres:" gives an empty group, which is handled like null.
            String[] creds = owner.split(":", 2);
            String userName = creds[0];
            String groupName = creds.length == 1 ? null : creds[1];

            // An unknown user throws ChassisAppInstanceOperationException. The IOException handler
            // below does not catch it, so the whole recursive run stops.
            UserPrincipal user = getUserPrincipal(userName, appPath);
            view.setOwner(user);

            setPosixFileGroup(view, appPath, groupName, userName);
        } catch (IOException e) {
            // I/O failures on a single file are only warned about, so the walk continues with the
            // next file.
            logger.debug(e.getMessage(), e);
            logger.warn(IMessagesList.Messages.unexpectedSetFileAttrsException(appPath));
        }
    }

    /**
     * Set the group of the file. If no group is given, the primary group of the user is looked up
     * with {@code id -g -n}.
     *
     * @param view      posix specific file view
     * @param path      application home file
     * @param group     group name or empty if group should be looked up by username
     * @param username  name of the user
     * @throws IOException if the group can not be set
     */
    private void setPosixFileGroup(PosixFileAttributeView view, Path path, @Nullable String group, String username)
            throws IOException {

        Preconditions.checkArgument(!Strings.isNullOrEmpty(username), "user must not be null or empty");

        GroupPrincipal gp;

        // A null or empty group means the user's primary group is used.
        if (!Strings.isNullOrEmpty(group)) {
            gp = getGroupPrincipal(group, path);
        } else {
            // The constant is fixed-size, so it is copied; for user "postgres" the command is id
            // -g -n postgres.
            List<String> command = new ArrayList<>(ID_GROUP_COMMAND);
            command.add(username);

            IRoutineExecutor executor = RoutineExecutor.builder()
                    .logger(logger)
                    .command(command)
                    .errorMessage(IMessagesList.Messages.unexpectedFindGroupException(group))
                    .build();

            IRoutineOut out = executor.func();
            // Empty output is a state error, not an IOException, so it aborts instead of being
            // downgraded to a warning.
            Preconditions.checkState(out.exists(),
                    "out must not be null or empty");

            // Trim strips the trailing newline that id prints after the group name.
            String groupName = out.content().trim();
            gp = getGroupPrincipal(groupName, path);
        }

        view.setGroup(gp);
    }

    /**
     * Set up windows specific file permissions to chassis dir
     * <p/>
     * If the ACL view is available, console utils are used (icacls, otherwise xcacls, otherwise cacls),
     * falling back to the java API way, for which there are no warranties for current behaviour
     * <p/>
     * If no ACL view is available, heuristic permissions are set
     *
     * @param owner   user name
     * @param appPath application home file
     */
    private void setWindowsFilePermissions(String owner, Path appPath) {
        AclFileAttributeView view = Files.getFileAttributeView(appPath, AclFileAttributeView.class);

        // Without an ACL view, the heuristic chain picks whatever view the file system does offer.
        if (view != null) {
            setWindowsAclFilePermissions(view, appPath, owner);
        } else {
            setHeuristicFilePermissions(owner, appPath);
        }
    }

    /**
     * Sets a heuristic file attribute view to file by trying to lookup different file system file access capabilities
     * to properly support the service account. The order in which such capabilities are checked corresponds to the
     * first FileAttributeView that can be created from the current FileSystem:
     * - AclFileAttributeView
     * - PosixFileAttributeView
     * - FileOwnerAttributeView
     * - no capabilities detected
     *
     * @param user    user name
     * @param appPath application home file
     */
    private void setHeuristicFilePermissions(String user, Path appPath) {
        Preconditions.checkArgument(!Strings.isNullOrEmpty(user), "user must not be null or empty");
        Preconditions.checkArgument(appPath != null, "path must not be null");

        // Lists the supported views at debug level, which shows which of the branches below will
        // be taken.
        logger.debug("Found supported FileAttributeViews: " + appPath.getFileSystem()
                .supportedFileAttributeViews());

        AclFileAttributeView acl = Files.getFileAttributeView(appPath, AclFileAttributeView.class);
        PosixFileAttributeView posix = Files.getFileAttributeView(
                appPath, PosixFileAttributeView.class, LinkOption.NOFOLLOW_LINKS);
        FileOwnerAttributeView owner = Files.getFileAttributeView(appPath, FileOwnerAttributeView.class);

        // Preference order is ACL, then POSIX, then owner-only. With none of them, nothing is
        // changed and no error is raised.
        if (acl != null) {
            setAclFilePermissions(acl, user, appPath);
        } else if (posix != null) {
            setPosixFilePermissions(posix, user, appPath);
        } else if (owner != null) {
            setOwnerFilePermissions(owner, user, appPath);
        } else {
            logger.debug("No valid file attribute view for setting permissions found.");
        }
    }

    /**
     * Set up file permissions to owner only (no Acl-View or Posix attributes supported, so it is best we can do)
     *
     * @param view    abstraction of a file or directory ownership attribute
     * @param user    user name
     * @param appPath application home file
     */
    private void setOwnerFilePermissions(FileOwnerAttributeView view, String user, Path appPath) {
        Preconditions.checkArgument(view != null, "view must not be null");

        // An unknown user throws and aborts; only the IOException from setOwner is downgraded to a
        // warning.
        UserPrincipal owner = getUserPrincipal(user, appPath);

        try {
            view.setOwner(owner);
        } catch (IOException e) {
            logger.debug(e.getMessage(), e);
            logger.warn(IMessagesList.Messages.unexpectedSetFileAttrsException(appPath));
        }
    }

    /**
     * Set up windows specific file permissions to chassis dir by icacls, xcacls or cacls command line utility,
     * or by java API if none of them is available
     *
     * @param view    abstraction of a file or directory Acl attribute
     * @param appPath application home file
     * @param owner   user name
     */
    private void setWindowsAclFilePermissions(AclFileAttributeView view, Path appPath, String owner) {
        final String failureMessage = IMessagesList.Messages.unexpectedSetFileAttrsException(appPath);

        // The principal is resolved before any tool runs, so an unknown user aborts early. The
        // tools then receive the name as the lookup service reports it.
        final UserPrincipal userPrincipal = getUserPrincipal(owner, appPath);
        final String user = userPrincipal.getName();

        IRoutineExecutor setAclExecutor = null;
        IRoutineExecutor setOwnerExecutor = null;

        // Tools are tried in this order and the first found wins: icacls at its default path,
        // xcacls on PATH, then cacls at its default path. These probes spawn processes again for
        // every file in a recursive run.
        if (Files.isRegularFile(Paths.get(WinExeDefaults.getIcaclsExePath(environment)))) {
            setAclExecutor = RoutineExecutor.builder()
                    .logger(logger)
                    .command(makeIcaclsGrantAclCommand(appPath, user))
                    .errorMessage(failureMessage)
                    .build();
            // With icacls, one tool grants the ACL and sets the owner.
            setOwnerExecutor = RoutineExecutor.builder()
                    .logger(logger)
                    .command(makeIcaclsSetOwnerCommand(appPath, user))
                    .errorMessage(failureMessage)
                    .build();
        } else if (RoutineExecutor.builder()
                .logger(logger)
                .command("where", XCACLS_COMMAND).build()
                .check()) {
            setAclExecutor = RoutineExecutor.builder()
                    .logger(logger)
                    .command(makeXcaclsGrantAclCommand(appPath, user))
                    .errorMessage(failureMessage)
                    .build();
            // With xcacls or cacls, the owner is set by subinacl when it is on PATH; otherwise the
            // Java view sets it.
            if (RoutineExecutor.builder()
                    .logger(logger)
                    .command("where", SUBINACL_COMMAND).build()
                    .check()) {
                setOwnerExecutor = RoutineExecutor.builder()
                        .logger(logger)
                        .command(makeSubinaclGrantAclCommand(appPath, user))
                        .errorMessage(failureMessage)
                        .build();
            }
        } else if (Files.isRegularFile(Paths.get(WinExeDefaults.getCaclsExePath(environment)))) {
            setAclExecutor = RoutineExecutor.builder()
                    .logger(logger)
                    .command(makeCaclsGrantAclCommand(appPath, user))
                    .errorMessage(failureMessage)
                    .build();
            if (RoutineExecutor.builder()
                    .logger(logger)
                    .command("where", SUBINACL_COMMAND).build()
                    .check()) {
                setOwnerExecutor = RoutineExecutor.builder()
                        .logger(logger)
                        .command(makeSubinaclGrantAclCommand(appPath, user))
                        .errorMessage(failureMessage)
                        .build();
            }
        }

        try {
            if (setAclExecutor != null) {
                // The ACL grant always runs before the owner change.
                setAclExecutor.proc();

                if (setOwnerExecutor != null) {
                    setOwnerExecutor.proc();
                } else {
                    setOwnerFilePermissions(view, user, appPath);
                }
            } else {
                // With no tool found, the Java ACL view both grants the entry and sets the owner.
                setAclFilePermissions(view, userPrincipal, appPath);
            }
        } catch (ProcessExternalException | RoutineExecutionException e) {
            throw new ChassisAppInstanceOperationException(failureMessage, e);
        }
    }

    /**
     * Set up file permissions by java API way
     * <p/>
     * There is no warranties for current behaviour, just best effort
     *
     * @param view    presentation of a file or directory Aclattribute
     * @param user    user name
     * @param appPath application home file
     */
    private void setAclFilePermissions(AclFileAttributeView view, String user, Path appPath) {
        UserPrincipal userPrincipal = getUserPrincipal(user, appPath);
        setAclFilePermissions(view, userPrincipal, appPath);
    }

    /**
     * Set up file permissions by java API way
     *
     * @param view          presentation of a file or directory Aclattribute
     * @param userPrincipal user principal to set owner attribute to (could be backed by a user or group)
     * @param appPath       application home file
     */
    private void setAclFilePermissions(AclFileAttributeView view, UserPrincipal userPrincipal, Path appPath) {
        // Always an ALLOW entry with the full permission set below. Inheritance flags are added
        // only for directories.
        AclEntry entry = AclEntry.newBuilder()
                .setType(AclEntryType.ALLOW)
                .setPrincipal(userPrincipal)
                .setPermissions(WINDOWS_PERMISSIONS)
                .setFlags(getWindowsFlags(appPath))
                .build();

        try {
            List<AclEntry> acl = view.getAcl();
            // Inserted at index 0 so it is evaluated before the existing entries, which are all
            // kept.
            acl.add(0, entry);
            view.setAcl(acl);

            // The owner is set after the ACL. Failure of either step only produces a warning.
            view.setOwner(userPrincipal);
        } catch (IOException e) {
            logger.debug(e.getMessage(), e);
            logger.warn(IMessagesList.Messages.unexpectedSetFileAttrsException(appPath));
        }
    }

    /**
     * Icacls command generator
     *
     * @param appPath  path to determine permission flags
     * @param username Name of user which should be granted access per application
     * @return icacls command
     */
    private List<String> makeIcaclsGrantAclCommand(Path appPath, String username) {
        List<String> command = new ArrayList<>();
        command.add(WinExeDefaults.getIcaclsExePath(environment));
        command.add(addQuotes(appPath.toAbsolutePath().toString()));
        command.add("/grant");
        String perms;
        if (Files.isDirectory(appPath)) {
            // OI and CI make files and subdirectories created later inherit full control. For
            // directory C:\app and user Everyone the call is: icacls "C:\app" /grant
            // "Everyone:(OI)(CI)F".
            perms = ":(OI)(CI)F";
        } else {
            // A file gets plain full control, for example "Everyone:F".
            perms = ":F";
        }
        command.add(addQuotes(username + perms));

        return command;
    }

    /**
     * Cacls command generator
     *
     * @param appPath  path to determine permission flags
     * @param username Name of user which should be granted access per application
     * @return cacls command
     */
    private List<String> makeCaclsGrantAclCommand(Path appPath, String username) {
        List<String> command = new ArrayList<>();
        command.add(WinExeDefaults.getCaclsExePath(environment));
        command.add(appPath.toAbsolutePath().toString());
        // /E edits the existing ACL instead of replacing it. /G grants user:F, which is full
        // control; no inheritance flags are passed.
        command.add("/E");
        command.add("/G");
        command.add(addQuotes(username + ":F"));

        return command;
    }

    /**
     * Xcacls command generator
     *
     * @param appPath  path to determine permission flags
     * @param username Name of user which should be granted access per application
     * @return xcacls command
     */
    private List<String> makeXcaclsGrantAclCommand(Path appPath, String username) {
        List<String> command = new ArrayList<>();
        command.add(XCACLS_COMMAND);
        command.add(addQuotes(appPath.toAbsolutePath().toString()));
        // Same /E and /G meaning as for cacls: edit the existing ACL and grant full control.
        command.add("/E");
        command.add("/G");
        command.add(addQuotes(username + ":F"));

        return command;
    }

    /**
     * Subinacl command generator
     *
     * @param appPath  path to determine permission flags
     * @param username Name of user which should be granted access per application
     * @return subinacl command
     */
    private List<String> makeSubinaclGrantAclCommand(Path appPath, String username) {
        List<String> command = new ArrayList<>();
        command.add(SUBINACL_COMMAND);
        command.add("/file");
        command.add(addQuotes(appPath.toAbsolutePath().toString()));
        // Produces one argument, for example /setowner="Everyone".
        command.add("/setowner=" + addQuotes(username));

        return command;
    }

    /**
     * Icacls command generator for setting owner permission
     *
     * @param appPath  path
     * @param username Username for the principal, either a group or a user
     * @return icacls command
     */
    private List<String> makeIcaclsSetOwnerCommand(Path appPath, String username) {
        List<String> command = new ArrayList<>();
        command.add(WinExeDefaults.getIcaclsExePath(environment));
        command.add(addQuotes(appPath.toAbsolutePath().toString()));
        command.add("/setowner");
        // The owner name goes in as a separate quoted argument after /setowner.
        command.add(addQuotes(username));

        return command;
    }

    /**
     * SeLinux Semanage command generator
     *
     * @param appPath path to determine permission flags
     * @return semanage command for Selinux
     */
    private List<String> makeSeLinuxSemanageCommand(Path appPath) {
        List<String> command = new ArrayList<>();
        // The pattern matches the directory itself and everything under it, for example
        // /opt/app(/.*)?. normalize drops "." and ".." segments so the pattern matches the real
        // path.
        String paramPath = appPath.toAbsolutePath().normalize() + "(/.*)?";

        command.add("semanage");
        command.add("fcontext");
        command.add("-a");
        command.add("-t");
        command.add("var_run_t");
        command.add(paramPath);

        return command;
    }

    /**
     * SeLinux Restorecon command generator
     *
     * @param appPath path to determine permission flags
     * @return restorecon command for Selinux
     */
    private List<String> makeSeLinuxRestoreconCommand(Path appPath) {
        List<String> command = new ArrayList<>();

        command.add("restorecon");
        command.add("-R");
        // For /opt/app the argument is "/opt/app/", and -R relabels the whole tree.
        command.add(appPath.toAbsolutePath().normalize() + "/");

        return command;
    }

    /**
     * Add double quotes around input string
     *
     * @param str input string
     * @return quoted string
     */
    private String addQuotes(String str) {
        // The quote characters become part of the argument passed to the process.
        return "\"" + str + "\"";
    }

    /**
     * Check that object is directory  and set approppriate flags
     *
     * @param appPath object for check
     * @return aclentry flags
     */
    private Set<AclEntryFlag> getWindowsFlags(Path appPath) {
        Set<AclEntryFlag> flags = new HashSet<>();
        // Files get an empty flag set. Directories get inheritance so that children created later
        // receive the entry.
        if (appPath.toFile().isDirectory()) {
            flags.add(AclEntryFlag.DIRECTORY_INHERIT);
            flags.add(AclEntryFlag.FILE_INHERIT);
        }

        return flags;
    }

    /**
     * Look up the UserPrincipal by name
     *
     * @param owner   Username for the principal, either a group or a user
     * @param appPath application home file
     * @return user principal
     */
    private UserPrincipal getUserPrincipal(String owner, Path appPath) {
        try {
            UserPrincipalLookupService lookupService =
                    appPath.getFileSystem().getUserPrincipalLookupService();
            // On Windows the name may resolve to a group as well as a user, for example
            // "Everyone".
            return lookupService.lookupPrincipalByName(owner);

        } catch (UserPrincipalNotFoundException e) {
            logger.debug(e.getMessage(), e);
            // Both failures become ChassisAppInstanceOperationException. The original exception is
            // only logged at debug, not chained as the cause.
            throw new ChassisAppInstanceOperationException(
                    IMessagesList.Messages.userNotFound(owner));
        } catch (IOException e) {
            logger.debug(e.getMessage(), e);
            throw new ChassisAppInstanceOperationException(IMessagesList.Messages.unexpectedFindUserException(owner));
        }
    }

    /**
     * Look up the GroupPrincipal by group name
     *
     * @param group   group name
     * @param appPath application home file
     * @return group principal
     */
    private GroupPrincipal getGroupPrincipal(String group, Path appPath) {
        try {
            UserPrincipalLookupService lookupService =
                    appPath.getFileSystem().getUserPrincipalLookupService();
            // Failures are translated the same way as for user lookup, with the cause logged but
            // not chained.
            return lookupService.lookupPrincipalByGroupName(group);

        } catch (UserPrincipalNotFoundException e) {
            logger.debug(e.getMessage(), e);
            throw new ChassisAppInstanceOperationException(IMessagesList.Messages.groupNotFound(group));
        } catch (IOException e) {
            logger.debug(e.getMessage(), e);
            throw new ChassisAppInstanceOperationException(
                    IMessagesList.Messages.unexpectedFindGroupException(group));
        }
    }

    /**
     * Used only by the Java ACL path; it amounts to full control over the file or directory.
     */
    private static final Set<AclEntryPermission> WINDOWS_PERMISSIONS = EnumSet.of(
            AclEntryPermission.READ_DATA,
            AclEntryPermission.WRITE_DATA,
            AclEntryPermission.APPEND_DATA,
            AclEntryPermission.EXECUTE,
            AclEntryPermission.DELETE,
            AclEntryPermission.DELETE_CHILD,
            AclEntryPermission.ADD_FILE,
            AclEntryPermission.ADD_SUBDIRECTORY,
            AclEntryPermission.READ_ACL,
            AclEntryPermission.READ_ATTRIBUTES,
            AclEntryPermission.READ_NAMED_ATTRS,
            AclEntryPermission.WRITE_ATTRIBUTES,
            AclEntryPermission.WRITE_NAMED_ATTRS,
            AclEntryPermission.WRITE_ACL,
            AclEntryPermission.WRITE_OWNER,
            AclEntryPermission.SYNCHRONIZE
    );

}
