/*
 * Parcelable bundle of brochure metadata plus an enabled flag, carried in intents and saved state.
 * Values arrive only through the Parcel constructor, since the class has no setters. A
 * default-constructed instance holds nulls and zeros and reports itself disabled. writeToParcel
 * and the Parcel constructor must stay in step.
 */
package de.sollazo.weekliwebwidgets.download;

import android.os.Parcel;
import android.os.Parcelable;

public class WISDocumentBrowserConf implements Parcelable
{
	private String brochureUrl;
	private String thumbnailUrl;
	private String localPath;
	private int version;
	private String shopName;
	private String fileName;
	private int fileSize;
	private String title;
	private String subtitle;
	private int pageCount;
	private String contactPhone;
	private String contactEmail;
	private String description;
	private String copyright;

	/**
	 * Only the value 1 means enabled; 0 and every other value make isEnabled return false.
	 */
	private int enabledFlag = 0;

	public WISDocumentBrowserConf() {}

	public String getBrochureUrl() { return brochureUrl; }

	public String getThumbnailUrl() { return thumbnailUrl; }

	public String getLocalPath() { return localPath; }

	public int getVersion() { return version; }

	public String getShopName() { return shopName; }

	public String getFileName() { return fileName; }

	public int getFileSize() { return fileSize; }

	public String getTitle() { return title; }

	public String getSubtitle() { return subtitle; }

	public int getPageCount() { return pageCount; }

	public String getContactPhone() { return contactPhone; }

	public String getContactEmail() { return contactEmail; }

	public String getDescription() { return description; }

	public String getCopyright(){ return copyright; }

	public boolean isEnabled() { return enabledFlag == 1; }

	@Override
	public void writeToParcel(Parcel parcel, int i)
	{
		// The write order here differs from the declaration order and must match the reads in the
		// Parcel constructor exactly, for example title right after brochureUrl and contactEmail
		// before contactPhone. Otherwise values land in the wrong fields.
		parcel.writeString(brochureUrl);
		parcel.writeString(title);
		parcel.writeString(subtitle);
		parcel.writeInt(pageCount);
		parcel.writeString(fileName);
		parcel.writeInt(fileSize);
		parcel.writeString(thumbnailUrl);
		parcel.writeString(localPath);
		parcel.writeInt(version);
		parcel.writeString(shopName);
		parcel.writeString(contactEmail);
		parcel.writeString(contactPhone);
		parcel.writeString(description);
		parcel.writeString(copyright);
		parcel.writeInt(enabledFlag);
	}

	@Override
	public int describeContents()
	{
		// 0 means the parcel holds no file descriptors.
		return 0;
	}

	/**
	 * Android builds instances from a parcel through this CREATOR, which getParcelableExtra and
	 * getParcelable rely on.
	 */
	public static final Parcelable.Creator<WISDocumentBrowserConf> CREATOR
			= new Parcelable.Creator<WISDocumentBrowserConf>() {
		public WISDocumentBrowserConf createFromParcel(Parcel in) {
			return new WISDocumentBrowserConf(in);
		}

		public WISDocumentBrowserConf[] newArray(int size) {
			return new WISDocumentBrowserConf[size];
		}
	};

	/**
	 * Reads values in exactly the order writeToParcel wrote them, with enabledFlag last.
	 */
	protected WISDocumentBrowserConf(Parcel parcel)
	{
		brochureUrl = parcel.readString();
		title = parcel.readString();
		subtitle = parcel.readString();
		pageCount = parcel.readInt();
		fileName = parcel.readString();
		fileSize = parcel.readInt();
		thumbnailUrl = parcel.readString();
		localPath = parcel.readString();
		version = parcel.readInt();
		shopName = parcel.readString();
		contactEmail = parcel.readString();
		contactPhone = parcel.readString();
		description = parcel.readString();
		copyright = parcel.readString();
		enabledFlag = parcel.readInt();
	}
}
