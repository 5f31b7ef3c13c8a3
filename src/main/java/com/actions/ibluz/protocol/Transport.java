package com.actions.ibluz.protocol;

/**
 * The worker side of the protocol: it reads frames from the device and hands each one to its
 * listener.
 */
public interface Transport {

    interface TransportListener {
        /**
         * This has the same what, arg1, arg2 and bytes shape as OnCustomCommandListener.onReady.
         */
        void onClientMessage(int what, int arg1, int arg2, byte[] payload);
    }

    void setListener(TransportListener listener);
}
