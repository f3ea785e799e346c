/*
 * Stand-in for the Firebase JobDispatcher library (com.firebase:firebase-jobdispatcher, not served on this
 * machine): a job to run, as its Builder describes it.
 */
package com.firebase.jobdispatcher;

public final class Job implements JobParameters {

    Class<? extends JobService> service;
    String tag;
    JobTrigger trigger = Trigger.NOW;
    boolean recurring;
    boolean replaceCurrent;
    RetryStrategy retryStrategy = RetryStrategy.DEFAULT_EXPONENTIAL;
    int attempt;

    private Job() {
    }

    @Override
    public String getTag() {
        return tag;
    }

    public static final class Builder {

        private final Job job = new Job();

        Builder() {
        }

        public Builder setService(Class<? extends JobService> service) {
            job.service = service;
            return this;
        }

        public Builder setTag(String tag) {
            job.tag = tag;
            return this;
        }

        public Builder setTrigger(JobTrigger trigger) {
            job.trigger = trigger;
            return this;
        }

        public Builder setRecurring(boolean recurring) {
            job.recurring = recurring;
            return this;
        }

        public Builder setReplaceCurrent(boolean replaceCurrent) {
            job.replaceCurrent = replaceCurrent;
            return this;
        }

        /**
         * The lifetime is dropped in this stub, unlike the real library, which keeps it on the
         * job.
         */
        public Builder setLifetime(int lifetime) {
            return this;
        }

        public Builder setRetryStrategy(RetryStrategy retryStrategy) {
            job.retryStrategy = retryStrategy;
            return this;
        }

        /**
         * Constraints are dropped here, unlike the real library, which keeps them and waits for
         * them before running the job.
         */
        public Builder setConstraints(int... constraints) {
            return this;
        }

        /** A copy of what is set so far; the builder can be built again with other settings. */
        public Job build() {
            if (job.service == null || job.tag == null) {
                throw new IllegalArgumentException("a job needs a service and a tag");
            }
            if (job.recurring && job.trigger == Trigger.NOW) {
                throw new IllegalArgumentException("a recurring job can't be triggered NOW");
            }
            Job copy = new Job();
            copy.service = job.service;
            copy.tag = job.tag;
            copy.trigger = job.trigger;
            copy.recurring = job.recurring;
            copy.replaceCurrent = job.replaceCurrent;
            copy.retryStrategy = job.retryStrategy;
            return copy;
        }
    }
}
