/*
 * Runs the command with ProcessBuilder and adds the builder's variables to the inherited
 * environment. Standard error is read on another thread while standard output is read, and then
 * the test waits for the exit code. exec and func throw only when an error message was set, proc
 * throws on any non-zero code, and check reports success or hands the output to a predicate
 * whatever the exit code.
 */
package com._1c.chassis.gears.process.executors;

import com._1c.chassis.gears.process.IRoutineExecutor;
import com._1c.chassis.gears.process.IRoutineOut;
import com._1c.chassis.gears.process.IRoutineResult;
import com._1c.chassis.gears.process.ProcessExternalException;
import com._1c.chassis.gears.process.RoutineExecutionException;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.Predicate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for the maker's process library: runs the command with {@link ProcessBuilder}, reading
 * its standard output; the standard error is read apart and logged.
 */
public final class RoutineExecutor implements IRoutineExecutor {

    private final Logger logger;
    private final List<String> command;
    private final Map<String, String> environment;
    private final String errorMessage;

    private RoutineExecutor(Builder b) {
        this.logger = b.logger != null ? b.logger : LoggerFactory.getLogger(RoutineExecutor.class);
        this.command = b.command;
        this.environment = b.environment;
        this.errorMessage = b.errorMessage;
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public IRoutineResult exec() {
        Result result = run();
        if (result.code != 0 && errorMessage != null) {
            throw result.failure(errorMessage);
        }
        return result;
    }

    @Override
    public IRoutineOut func() {
        return exec().out();
    }

    @Override
    public void proc() {
        Result result = run();
        if (result.code != 0) {
            throw result.failure(errorMessage != null ? errorMessage : "Command " + command + " failed.");
        }
    }

    /**
     * @return true when the command exits with 0
     */
    public boolean check() {
        return run().code == 0;
    }

    /**
     * @param test gets the standard output, or null when there was none
     * @return the answer of the test, whatever the exit code
     */
    public boolean check(Predicate<String> test) {
        Result result = run();
        return test.test(result.exists() ? result.stdout : null);
    }

    private Result run() {
        logger.debug("Running {}", command);
        ProcessBuilder builder = new ProcessBuilder(command);
        builder.environment().putAll(environment);
        try {
            Process process = builder.start();
            process.getOutputStream().close();
            CompletableFuture<String> stderr = CompletableFuture.supplyAsync(() -> read(process.getErrorStream()));
            String stdout = read(process.getInputStream());
            int code = process.waitFor();
            Result result = new Result(stdout, stderr.join(), code);
            logger.debug("{} exited with {}; stderr: {}", command, code, result.stderr);
            return result;
        } catch (IOException | UncheckedIOException e) {
            throw new RoutineExecutionException("Cannot run " + command, e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new RoutineExecutionException("Interrupted while running " + command, e);
        }
    }

    private static String read(InputStream stream) {
        try (InputStream in = stream) {
            return new String(in.readAllBytes(), Charset.defaultCharset());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static final class Result implements IRoutineResult, IRoutineOut {

        private final String stdout;
        private final String stderr;
        private final int code;

        private Result(String stdout, String stderr, int code) {
            this.stdout = stdout;
            this.stderr = stderr;
            this.code = code;
        }

        private ProcessExternalException failure(String message) {
            return new ProcessExternalException(message + " Exit code " + code + ". " + stderr.trim());
        }

        @Override
        public IRoutineOut out() {
            return this;
        }

        @Override
        public int code() {
            return code;
        }

        @Override
        public boolean completed() {
            return true;
        }

        @Override
        public boolean exists() {
            return !stdout.isEmpty();
        }

        @Override
        public String content() {
            return stdout;
        }
    }

    public static final class Builder {

        private Logger logger;
        private List<String> command;
        private final Map<String, String> environment = new HashMap<>();
        private String errorMessage;

        private Builder() {
        }

        public Builder logger(Logger logger) {
            this.logger = logger;
            return this;
        }

        public Builder command(String... command) {
            return command(Arrays.asList(command));
        }

        public Builder command(List<String> command) {
            this.command = command;
            return this;
        }

        /**
         * @param environment variables added to the inherited environment
         */
        public Builder environment(Map<String, String> environment) {
            this.environment.putAll(environment);
            return this;
        }

        public Builder errorMessage(String errorMessage) {
            this.errorMessage = errorMessage;
            return this;
        }

        public RoutineExecutor build() {
            return new RoutineExecutor(this);
        }
    }
}
