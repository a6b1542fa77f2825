/*
 * Login variant that sets the RTS branding before the inherited onCreate runs.
 */
package com.lorlelio.vcom.android;

import android.os.Bundle;

import com.lorvidex.vcom.library.common.Common;

public class LorlelioLogin 
	extends Login
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		branding = Common.Branding.RTS;
		super.onCreate(savedInstanceState);
	}
}
