package id.landefen.free

import android.content.Context
import androidx.appcompat.app.AlertDialog

/** AlertDialog.Builder yang memakai tema dialog PocAlertDialog. */
class PocAlertDialogBuilder(ctx: Context) : AlertDialog.Builder(ctx, R.style.PocAlertDialog)
