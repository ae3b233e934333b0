/*
 * Holds one advertisement entry in protected fields that parsers in the same package fill
 * directly. Equality, hashing and the debug string all cover the same eight fields, so two entries
 * are equal only when every id and every text matches.
 */
package app.groups;

import java.util.Objects;

public class Advertisement {

    protected int       mPositionId;
    /**
     * The parser sets this to -1 when the JSON has no issuePositionId key.
     */
    protected int       mIssuePositionId;
    /**
     * Filled from the JSON key pdfPlace, and -1 when that key is absent.
     */
    protected int       mGroupId;

    protected String mImage;
    protected String mModified;
    protected String mLinkText;

    protected String mUrl;

    protected String mSubline;

    @Override
    public boolean equals(Object o) {

        if(this == o) return true;
        // Compares exact classes instead of using instanceof, so a subclass instance never equals
        // a plain Advertisement.
        if(o == null || Advertisement.class != o.getClass()) return false;
        Advertisement that = (Advertisement) o;
        return mPositionId == that.mPositionId &&
            mIssuePositionId == that.mIssuePositionId &&
            mGroupId == that.mGroupId &&
            Objects.equals(mImage, that.mImage) &&
            Objects.equals(mModified, that.mModified) &&
            Objects.equals(mLinkText, that.mLinkText) &&
                Objects.equals(mUrl, that.mUrl) &&
            Objects.equals(mSubline, that.mSubline);
        }

    @Override
    public int hashCode() {
        // Hashes exactly the fields that equals compares, which keeps the equals/hashCode
        // contract; null strings hash without error through Objects.hash.
        return Objects.hash(mPositionId, mIssuePositionId, mGroupId, mImage, mModified, mLinkText, mUrl, mSubline);
        }

    @Override
    public String toString() {
        return "Advertisement{" +
            "mPositionId=" + mPositionId +
            ", mIssuePositionId=" + mIssuePositionId +
            ", mGroupId=" + mGroupId +
            ", mImage='" + mImage + '\'' +
            ", mModified='" + mModified + '\'' +
            ", mLinkText='" + mLinkText + '\'' +
                ", mUrl='" + mUrl + '\'' +
            ", mSubline='" + mSubline + '\'' +
            '}';
        }
    }
