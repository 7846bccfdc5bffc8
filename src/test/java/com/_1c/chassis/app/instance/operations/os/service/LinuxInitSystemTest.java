/*
 * Covers how the Linux init system is found. The detector takes the target of /proc/1/exe from
 * stat output with PROC_1_PATTERN. The resolver either returns a type the user gave or asks the
 * detector once and keeps the answer. The detection test accepts either outcome on the machine it
 * runs on: a type, or the detector's own error.
 */
package com._1c.chassis.app.instance.operations.os.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com._1c.chassis.app.instance.operations.ChassisAppInstanceOperationException;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;

import org.junit.jupiter.api.Test;

class LinuxInitSystemTest {

    @Test
    void detectsThisMachineOrFailsWithOwnMessage() {
        try {
            // The only failure accepted is this exception carrying its exact message.
            assertNotNull(new LinuxInitSystemTypeDetector().determineInitSystem());
        } catch (ChassisAppInstanceOperationException e) {
            assertEquals("Init system cannot be determined. Try to use \"--disable-service-creation\".",
                    e.getMessage());
        }
    }

    @Test
    void readsLinkTargetOfStatOutput() {
        // The pattern accepts ASCII, curly, guillemet and backtick quoting, and group 1 leaves out
        // a trailing (deleted) marker and the newline.
        assertEquals("/lib/systemd/systemd", target("'/proc/1/exe' -> '/lib/systemd/systemd'"));
        assertEquals("/sbin/init", target("‘/proc/1/exe’ -> ‘/sbin/init (deleted)’\n"));
        assertEquals("/usr/sbin/init", target("«/proc/1/exe» -> «/usr/sbin/init»"));
        assertEquals("/sbin/upstart", target("`/proc/1/exe' -> `/sbin/upstart'"));
        // Without an arrow and a target, nothing matches.
        assertFalse(LinuxInitSystemTypeDetector.PROC_1_PATTERN.matcher("'/proc/1/exe'").find());
    }

    @Test
    void resolverPrefersUserDefinedTypeAndDetectsOnce() {
        AtomicInteger detections = new AtomicInteger();
        LinuxInitSystemTypeDetector detector = new LinuxInitSystemTypeDetector() {
            @Override
            public LinuxInitSystemType determineInitSystem() {
                detections.incrementAndGet();
                return LinuxInitSystemType.SYSTEM_D;
            }
        };

        // With a type given by the user, the detector is never called.
        assertEquals(LinuxInitSystemType.SYS_V, new LinuxInitSystemResolver(detector, LinuxInitSystemType.SYS_V).get());
        assertEquals(0, detections.get());

        LinuxInitSystemResolver detecting = new LinuxInitSystemResolver(detector);
        // Without one, the first get detects and the second reuses the stored answer, so the
        // counter stays at 1.
        assertEquals(LinuxInitSystemType.SYSTEM_D, detecting.get());
        assertEquals(LinuxInitSystemType.SYSTEM_D, detecting.get());
        assertEquals(1, detections.get());

        // Each type's parameter name is quoted, and the names are joined with a comma and a space.
        assertEquals("\"systemd\", \"sysv\"", LinuxInitSystemType.parameterNames());
    }

    private static String target(String statOutput) {
        Matcher matcher = LinuxInitSystemTypeDetector.PROC_1_PATTERN.matcher(statOutput);
        return matcher.find() ? matcher.group(1) : null;
    }
}
