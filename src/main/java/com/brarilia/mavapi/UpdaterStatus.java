package com.brarilia.mavapi;

/**
 * Class used internally for keeping track of the Updater's state.
 */
public class UpdaterStatus
{

    /**
     * Internal lifecycle of one update run. STOP and WAITING_TO_STOP are sticky: trySetStatus
     * refuses to leave them, and only reset() clears them.
     */
    enum STATUS
    {
        STARTING,
        CHECKING,
        DOWNLOADING,
        /**
         * STOP status is set when stopping of the updater is requested during the downloading stage.
         */
        STOP,
        /**
         * WAITING_TO_STOP status is used internally when stopping of the updater is requested
         * before the downloading stage
         */
        WAITING_TO_STOP,
        DONE
    }

    /**
     * Answer given to a stop request, chosen from the status at the moment of the request.
     */
    public enum AbortResponse
    {
        /**
         * The Updater couldn't be stopped
         */
        ABORT_FAILED,
        /**
         * Updater couldn't be stopped yet but will be shortly
         */
        ABORT_IN_PROGRESS,
        /**
         * Updater is stopped
         */
        ABORT_SUCCESSFULLY
    }

    private STATUS status = STATUS.STARTING;

    /**
     * True for both stop states, so a stop asked for before or during the download is seen the
     * same way.
     */
    boolean isStopped()
    {
        synchronized (this)
        {
            return status == STATUS.STOP || status == STATUS.WAITING_TO_STOP;
        }
    }

    void reset()
    {
        synchronized (this)
        {
            status = STATUS.STARTING;
        }
    }

    /**
     * Before the download the stop can only be recorded, so the caller gets ABORT_IN_PROGRESS.
     * During the download it takes effect at once. In DONE, or when already stopping, it fails.
     */
    AbortResponse stop()
    {
        synchronized (this)
        {
            switch (status)
            {
                case STARTING:
                case CHECKING:
                {
                    status = STATUS.WAITING_TO_STOP;
                    return AbortResponse.ABORT_IN_PROGRESS;
                }
                case DOWNLOADING:
                {
                    status = STATUS.STOP;
                    return AbortResponse.ABORT_SUCCESSFULLY;
                }
                default:
                {
                    return AbortResponse.ABORT_FAILED;
                }
            }
        }
    }

    /**
     * Returns false and leaves the status unchanged once a stop was recorded, so a running update
     * cannot overwrite a pending stop by moving to its next stage.
     */
    boolean trySetStatus(STATUS newStatus)
    {
        synchronized (this)
        {
            if (status == STATUS.STOP || status == STATUS.WAITING_TO_STOP)
            {
                return false;
            }
            status = newStatus;
            return true;
        }
    }
}
