/*
 * Declares the user-facing texts of instance, directory, service and Java-parameter operations as
 * methods returning String. Callers go through the single Messages constant, built by
 * LocalizableFactory for this @Localizable interface; ConcreteInstance calls, for example,
 * IMessagesList.Messages.dirIsNotEmpty(dir). Each @DefaultString gives the default wording, and
 * its {0}, {1} placeholders line up with the method's parameters in declaration order. No-argument
 * methods return fixed texts such as command and parameter descriptions.
 */
package com._1c.chassis.app.instance.operations.internal.messages;

import com.e1c.g5.i18n.DefaultString;
import com.e1c.g5.i18n.Localizable;
import com.e1c.g5.i18n.LocalizableFactory;

import java.io.File;
import java.nio.file.Path;

/**
 * List of messages which are used to generate application messages.
 */
@SuppressWarnings({ "all" })
@Localizable
public interface IMessagesList {

    // As an interface field it is implicitly public static final, so one shared instance exists
    // from interface initialization onward.
    static IMessagesList Messages = LocalizableFactory.create(IMessagesList.class);

    // The three SELinux texts take no arguments: a progress note, a tagging failure and a failure
    // of the existence check itself.
    @DefaultString("SeLinux is found, trying to set tags.")
    String seLinuxIsExistTrySetTags();

    @DefaultString("Unable to set tags via semanage or restorecon.")
    String unableSetTagsSemanageOrRestorecon();

    @DefaultString("Error checking for existence of SeLinux.")
    String seLinuxCheckException();

    // Takes the component name, instance name and location; instanceRegistered and instanceDeleted
    // below use the same leading pair.
    @DefaultString("{0}  instance \"{1}\" created in {2}.")
    String instanceCreated(String componentName, String instanceName, File location);

    @DefaultString("Creates an instance of {0}.")
    String createInstanceDescription(String componentName);

    @DefaultString("Instance with name \"{0}\" already exist.")
    String instanceAlreadyExist(String instanceName);

    @DefaultString("Path to new instance location.")
    String dirParamDesc();

    // The default taken from the directory name fails when the location is a root directory;
    // cannotDetermineInstanceNameFromRootDir reports that case.
    @DefaultString("Name of the component instance."
            + " Default value is a directory name of the instance location (see \"dir\").")
    String nameParamDescWithDir();

    // The owner may be a bare username or, on Linux, "username:groupname"; the user and group
    // lookup texts further down report failures for either part.
    @DefaultString("Username used for setting privileges on the instance directory."
            + " For Linux format \"username:groupname\" is also accepted.")
    String ownerParamDesc();

    @DefaultString("Unexpected exception. Clear instance registry for instance {0} failed.")
    String clearInstanceRegistryFailed(String instanceName);

    @DefaultString("Unexpected exception: {0}.")
    String unexpectedException(String message);

    @DefaultString("Instance {0} does not exist.")
    String instanceNotExist(String instanceName);

    @DefaultString("Instance {0} does not match component type {1}.")
    String instanceWrongType(String instanceName, String componentType);

    @DefaultString("Deletes an instance of {0}.")
    String deleteInstanceDescription(String componentName);

    @DefaultString("Cannot delete instance {0}.")
    String canNotDeleteInstance(String instanceName);

    // forceDelete in ConcreteInstance uses this for each file or directory it cannot remove.
    // deleteSilent logs the result as a warning, and delete lets it propagate.
    @DefaultString("Cannot delete file {0}.")
    String canNotDeleteFile(Path file);

    @DefaultString("Name of the component instance.")
    String nameParamDesc();

    @DefaultString("Flag that indicates whether instance files should be deleted or not."
            + " Default is false.")
    String purgeParamDesc();

    @DefaultString("{0} instance \"{1}\" deleted.")
    String instanceDeleted(String componentName, String instanceName);

    @DefaultString("Lists instances of {0}.")
    String listInstancesDescription(String componentName);

    @DefaultString("{0} instance \"{1}\" registered in {2}.")
    String instanceRegistered(String componentName, String instanceName, File location);

    @DefaultString("Registers an instance of {0}.")
    String registerInstanceDescription(String componentName);

    // ConcreteInstance uses this both for instanceDir and for its dumps subfolder when a regular
    // file stands in place of the directory.
    @DefaultString("The dir with path {0} must exist, but found file with same name.")
    String noDirButFileException(Path dir);

    @DefaultString("Cannot create directory {0}.")
    String canNotCreateDirectory(Path dir);

    // Reported for failures to list the instance directory and the directories scanned by
    // convertLineEndings.
    @DefaultString("Cannot list through directory {0}.")
    String canNotListThroughDirectory(Path dir);

    // Raised when an existing instance directory already has at least one entry.
    @DefaultString("New instance dir {0} is not empty.")
    String dirIsNotEmpty(Path dir);

    // Shared by both delete variants in ConcreteInstance when the recursive walk fails.
    @DefaultString("Unexpected exception. Clear directory {0} failed.")
    String clearDirectoryFailed(Path dir);

    // Covers every failure during template copying from the jar, whatever its cause.
    @DefaultString("Unable to create instance in {0}. Unexpected exception occurred.")
    String unexpectedInstanceCreationFail(Path instanceDir);

    // Names the single file whose read-and-rewrite failed.
    @DefaultString("Unexpected exception. Convert line endings for file {0} failed.")
    String convertLineEndingsFailed(Path file);

    @DefaultString("Unexpected setting file attributes exception for file {0}.")
    String unexpectedSetFileAttrsException(Path file);

    @DefaultString("Cannot find user {0}.")
    String userNotFound(String user);

    @DefaultString("Unexpected group search exception for group {0}.")
    String unexpectedFindGroupException(String group);

    @DefaultString("Cannot find group {0}.")
    String groupNotFound(String group);

    @DefaultString("Cannot determine instance name from specified instance directory."
            + " Instance name must be passed explicitly when instance is created in root directory.")
    String cannotDetermineInstanceNameFromRootDir();

    // Formats one listed instance from its name and root; instancesDesc is the header printed
    // before such lines.
    @DefaultString("Name = {0}, root = {1}.")
    String instanceDesc(String name, String root);

    @DefaultString("Instances: ")
    String instancesDesc();

    @DefaultString("Init system cannot be determined. Try to use \"--disable-service-creation\".")
    String canNotDetermineInitSystem();

    // The caller supplies the allowed init-system values as one preformatted string.
    @DefaultString("Init system type. Used only for Linux OS. In case of Windows will be ignored."
            + " Allowed values: {0}. By default init system will be detected automatically.")
    String initSystemParamDesc(String allowedValues);

    // Used when both of the two named commands are present or neither is, so the OS family cannot
    // be decided.
    @DefaultString("Cannot determine OS type. Only one command type must exist: \"update-rc.d\" or \"chkconfig\".")
    String onlyOneDpkgRpmExist();

    @DefaultString("Unsupported OS: \"{0}\".")
    String unsupportedOs(String osType);

    @DefaultString("Service {0} created.")
    String serviceCreated(String serviceName);

    @DefaultString("Service {0} created and started.")
    String serviceCreatedAndStarted(String serviceName);

    @DefaultString("Creates a service.")
    String createServiceDescription();

    @DefaultString("Parameter that indicates whether service should not start after creation."
            + " Service isautomatically started by default.")
    String stopParamDesc();

    @DefaultString("Java home location. Must not contain \"bin\" subfolder.")
    String javaHomeParamDesc();

    @DefaultString("List of additional properties for Java execution.")
    String javaOptsParamDesc();

    // Unlike the other service parameters, the user text gives separate defaults for Linux and
    // Windows.
    @DefaultString("User name for starting service."
            + " Default value is \"root\" for Linux and \"Local System\" for Windows."
            + " User name is case sensitive. Specified user must exist.")
    String usernameParamDesc();

    @DefaultString("A description of service. If not supplied the default value will be generated.")
    String descriptionParamDesc();

    @DefaultString("User password. Required for starting service on Windows os.")
    String passwordParamDesc();

    @DefaultString("Unexpected exception while starting service {0}.")
    String unexpectedServiceStartException(String serviceName);

    @DefaultString("Unexpected exception while creating service {0}.")
    String unexpectedServiceCreateException(String serviceName);

    @DefaultString("Cannot set service {0} description.")
    String canNotSetDesc(String serviceName);

    @DefaultString("No existing module specified.")
    String moduleRequiredException();

    @DefaultString("Cannot create service.")
    String canNotCreateService();

    @DefaultString("Cannot create executable file {0}.")
    String canNotCreateExecutable(String fileName);

    @DefaultString("Cannot create file {0}.")
    String canNotCreateFile(String fileName);

    // Default service description, used when none is supplied, built from the instance name alone.
    @DefaultString("1C:Enterprise service for instance \"{0}\".")
    String serviceDescDefault(String instanceName);

    @DefaultString("Unexpected user search exception for user {0}.")
    String unexpectedFindUserException(String user);

    @DefaultString("User {0} does not exist.")
    String userDoesNotExist(String user);

    @DefaultString("Service {0} deleted.")
    String serviceDeleted(String serviceName);

    @DefaultString("Deletes a service.")
    String deleteServiceDescription();

    @DefaultString("Unexpected exception while deleting a service.")
    String unexpectedServiceDeleteException();

    @DefaultString("Cannot delete service.")
    String canNotDeleteService();

    @DefaultString("Service {0} does not exist.")
    String noServiceExist(String serviceName);

    // The Java configuration texts all take the configuration file path; the home-directory check
    // takes the Java home path instead.
    @DefaultString("Service Java parameters configuration file {0} does not exist.")
    String confDoesNotExistException(Path confFile);

    @DefaultString("Unexpected exception reading Java configuration file {0}.")
    String readJavaConfException(Path confFile);

    @DefaultString("Unexpected exception writing to Java configuration file {0}.")
    String writeJavaConfException(Path confFile);

    @DefaultString("Unexpected exception while creating Java configuration.")
    String unexpectedConfigCreateException();

    @DefaultString("Java home directory {0} does not exist.")
    String javaHomeDoesNotExist(Path javaHomeDir);

    @DefaultString("More then one JAVA_HOME property found.")
    String duplicateJavaHome();

    // Reports a value given for the init-system parameter that is not one of the allowed types.
    @DefaultString("Value {0} is not valid for init system type.")
    String canNotConvertInitSystem(String value);

    @DefaultString("Service {0} restarted.")
    String serviceRestarted(String serviceName);

    @DefaultString("Restarts a service. If the service is not started, starts it.")
    String restartServiceDescription();

    @DefaultString("Unexpected exception while restarting {0}.")
    String unexpectedServiceRestartException(String serviceName);

    // The second argument is an int giving the stop timeout in seconds.
    @DefaultString("Cannot stop service {0} during {1} seconds.")
    String cannotStopService(String serviceName, int timeoutSeconds);

    // The Java opts and Java home texts pair a confirmation with a command description; only
    // javaHomeParametersEdited echoes the new value.
    @DefaultString("Java opts service parameters added")
    String javaOptsParametersAdded();

    @DefaultString("Add java opts parameters")
    String javaOptsAddDescription();

    @DefaultString("Java home is cleared.")
    String javaHomeParametersCleared();

    @DefaultString("Clear Java home service parameter.")
    String javaHomeClearDescription();

    @DefaultString("Java opts cleared.")
    String javaOptsParametersCleared();

    @DefaultString("Clear Java opts service parameters.")
    String javaOptsClearDescription();

    @DefaultString("Get java home service parameter.")
    String getJavaHomeDescription();

    @DefaultString("List java opts service parameters.")
    String listJavaOptsDescription();

    @DefaultString("Java home is set to \"{0}\"")
    String javaHomeParametersEdited(String javaHome);

    @DefaultString("Set java home parameter")
    String javaHomeSetParamDescription();

    @DefaultString("Java opts edited.")
    String javaOptsParametersEdited();

    @DefaultString("Set java opts parameters.")
    String javaOptsSetDescription();

    @DefaultString("Unexpected exception while obtaining service status.")
    String unexpectedServiceStatusException();

    // Takes the service name and the raw state text that could not be interpreted.
    @DefaultString("Service {0} is in undetermined state: {1}.")
    String unknownState(String serviceName, String state);

    @DefaultString("Cannot determine service {0} state.")
    String undeterminedState(String serviceName);

    // Report-style existence and state texts that name the service.
    @DefaultString("Service {0} does not exist.")
    String serviceDoesNotExist(String serviceName);

    @DefaultString("Service {0} exists.")
    String serviceExists(String serviceName);

    @DefaultString("Service {0} is not stopped.")
    String serviceIsNotStopped(String serviceName);

    @DefaultString("Service {0} is not started.")
    String serviceIsNotStarted(String serviceName);

    @DefaultString("Service {0} started.")
    String serviceStarted(String serviceName);

    @DefaultString("Starts a service.")
    String startServiceDescription();

    @DefaultString("Service {0} is already started.")
    String serviceAlreadyStarted(String serviceName);

    @DefaultString("Cannot start service {0}.")
    String canNotStartService(String serviceName);

    @DefaultString("Gets a service status.")
    String statusServiceDescription();

    @DefaultString("Cannot obtain service {0} status.")
    String canNotObtainServiceStatus(String serviceName);

    @DefaultString("Service {0} stopped.")
    String serviceStopped(String serviceName);

    @DefaultString("Stops a service.")
    String stopServiceDescription();

    @DefaultString("Unexpected exception while stopping service {0}.")
    String unexpectedServiceStopException(String serviceName);

    // These three status texts take no arguments and omit the service name, unlike the ones above.
    @DefaultString("Service does not exist.")
    String notExists();

    @DefaultString("Service is stopped.")
    String stopped();

    @DefaultString("Service is running.")
    String started();

    // Takes no arguments, so it does not say which module lacks the instance template.
    @DefaultString("Instance template is not present in ring module.")
    String missingInstanceTemplate();

    // Description of a boolean flag whose default is false.
    @DefaultString("Determines whether service should be stopped in fast fashion. By default is false.")
    String fastParamDesc();
}
