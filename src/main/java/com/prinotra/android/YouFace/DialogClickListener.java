package com.prinotra.android.YouFace;

import android.content.DialogInterface;

public final class DialogClickListener implements DialogInterface.OnClickListener {
	public final ColorHelper.ColorDialog colorHelper;
	public final ColorHelper.ColorListener item;
	
	public DialogClickListener(final ColorHelper.ColorDialog colorHelper,
			final ColorHelper.ColorListener item) {
		this.colorHelper = colorHelper;
		this.item = item;
	}
	
	@Override
    public final void onClick(final DialogInterface dialogInterface,
			final int position) {
		// Each click is forwarded with its position, the stored dialog and the stored listener.
		ColorHelper.handleDialogClick(this.colorHelper, this.item, dialogInterface, position);
	}
}
