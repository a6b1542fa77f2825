/*
 * Holds a geographic position with plain accessors and packs it into a fixed 22-byte little-endian
 * record. The fields are written in declaration order: latitude at offset 0, longitude at 8,
 * altitude at 16, heading at 18 and speed at 20.
 */
package com.lorvidex.vcom.library.messaging.structures;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class GeoMappingPosition
{
	/**
	 * 8 + 8 + 2 + 2 + 2 = 22 bytes, with no padding between fields; it must change if a field is
	 * added or resized.
	 */
	public final static int STRUCT_SIZE = 8 + 8 + 2 + 2 + 2;

	private double dblLatitude;
	private double dblLongitude;
	private short siAltitudeInMeters;
	private short siHeadingInDegrees;
	private short siSpeedInMetersPerSecond;


	public double getDblLatitude()
	{
		return dblLatitude;
	}

	public void setDblLatitude(double dblLatitude)
	{
		this.dblLatitude = dblLatitude;
	}

	public double getDblLongitude()
	{
		return dblLongitude;
	}

	public void setDblLongitude(double dblLongitude)
	{
		this.dblLongitude = dblLongitude;
	}

	public short getSiAltitudeInMeters()
	{
		return siAltitudeInMeters;
	}

	public void setSiAltitudeInMeters(short siAltitudeInMeters)
	{
		this.siAltitudeInMeters = siAltitudeInMeters;
	}

	public short getSiHeadingInDegrees()
	{
		return siHeadingInDegrees;
	}

	public void setSiHeadingInDegrees(short siHeadingInDegrees)
	{
		this.siHeadingInDegrees = siHeadingInDegrees;
	}

	public short getSiSpeedInMetersPerSecond()
	{
		return siSpeedInMetersPerSecond;
	}

	public void setSiSpeedInMetersPerSecond(short siSpeedInMetersPerSecond)
	{
		this.siSpeedInMetersPerSecond = siSpeedInMetersPerSecond;
	}

	public final byte[] toByteArray()
	{
		ByteBuffer byteBuffer;


		byteBuffer = ByteBuffer.allocate(STRUCT_SIZE);
		// ByteBuffer.allocate defaults to big-endian, so the order must be set before any put.
		byteBuffer.order(ByteOrder.LITTLE_ENDIAN);

		byteBuffer.putDouble(this.dblLatitude);
		byteBuffer.putDouble(this.dblLongitude);
		byteBuffer.putShort(this.siAltitudeInMeters);
		byteBuffer.putShort(this.siHeadingInDegrees);
		byteBuffer.putShort(this.siSpeedInMetersPerSecond);

		// The buffer is filled exactly to STRUCT_SIZE, so the backing array holds just the 22
		// record bytes.
		return byteBuffer.array();
	}
}
