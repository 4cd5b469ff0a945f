/*
 * Shared action that dismisses the single loading dialog instance.
 */
package app.core

internal class DismissDialogAction : () -> Unit {
    override fun invoke() {
        LoadingDialog.instance.dismiss()
    }

    companion object {
        val instance = DismissDialogAction()
    }
}
