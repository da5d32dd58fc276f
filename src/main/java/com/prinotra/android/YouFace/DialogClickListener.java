package com.prinotra.android.YouFace;

import android.content.DialogInterface;

public final class DialogClickListener implements DialogInterface.OnClickListener {
	public final ColorHelper.ColorListener item;
	
	public DialogClickListener(final ColorHelper.ColorDialog colorHelper,
			final ColorHelper.ColorListener item) {
		
		this.item = item;
	}
	
	@Override
    public final void onClick(final DialogInterface dialogInterface,
			final int position) {
		// Each click is forwarded with its position and the stored listener.
		ColorHelper.handleDialogClick(null, this.item, dialogInterface, position);
	}
}
