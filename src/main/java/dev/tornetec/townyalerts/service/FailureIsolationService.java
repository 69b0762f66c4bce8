package dev.tornetec.townyalerts.service;

import java.util.function.BiConsumer;

/**
 * Runs independent actions while containing their runtime exceptions.
 */
public final class FailureIsolationService {
    private final BiConsumer<String, RuntimeException> failureHandler;

    public FailureIsolationService(BiConsumer<String, RuntimeException> failureHandler) {
        this.failureHandler = failureHandler;
    }

    /**
     * Executes the ordered branches and reports branch exceptions without aborting siblings.
     *
     * @param firstName diagnostic name for the first branch
     * @param first first action
     * @param secondName diagnostic name for the second branch
     * @param second second action
     */
    public void execute(String firstName, Runnable first, String secondName, Runnable second) {
        run(firstName, first);
        run(secondName, second);
    }

    private void run(String name, Runnable action) {
        try {
            action.run();
        } catch (RuntimeException error) {
            failureHandler.accept(name, error);
        }
    }
}
