package opux.sockets.messages

class ConfirmMessage(val message: String, val status: Int) : Payload {

    companion object {
        /**
         * Create a Confirmation Message named after the T Type.
         *
         * @param status Status Code.
         * @param T Type.
         */
        private inline fun <reified T: Any> from(status: Int) : ConfirmMessage {
            // message is the simple class name, e.g. from<EndTest>(1) gives message EndTest and
            // status 1.
            return ConfirmMessage(T::class.java.simpleName, status)
        }
    }
}
