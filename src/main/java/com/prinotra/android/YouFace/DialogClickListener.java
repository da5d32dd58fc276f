package com.prinotra.android.YouFace;

import android.content.DialogInterface;

public final class DialogClickListener implements DialogInterface.OnClickListener {
	public final ColorHelper.ColorDialog colorDialog;
	public final ColorHelper.ColorListener listener;
	
	public DialogClickListener(final ColorHelper.ColorDialog colorDialog,
			final ColorHelper.ColorListener listener) {
		this.colorDialog = colorDialog;
		this.listener = listener;
	}
	
	@Override
    public final void onClick(final DialogInterface dialogInterface,
			final int position) {
		// Each click is forwarded with its position, the stored dialog and the stored listener.
		ColorHelper.handleDialogClick(this.colorDialog, this.listener, dialogInterface, position);
	}
}
