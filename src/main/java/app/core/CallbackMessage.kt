/*
 * Carries one event result; toString resolves the text key into a readable message.
 */
package app.core

data class CallbackMessage(val event:Int, val ret:Int, val text:Int, val data:Any?=null) {

    override fun toString(): String {
        return "CallbackMessage=event-{$event},ret-$ret,msg-${ErrorReporter.resolveText(text)}"
    }

}
