/*
 * Extends the backend User with Android-side helpers for a runner's profile. It provides default
 * and copy construction, conversion of the stored Base64 PNG string to and from a Bitmap, and
 * Parcelable packing. writeToParcel and the Parcel constructor must handle the same fields in the
 * same order. CREATOR is what Android calls to rebuild an instance from a Parcel. equalsProfile
 * compares the user-editable fields one by one and leaves out id and email.
 */
package hu.meldalio.futotars.collection.model.user;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Base64;

import hdopen.vivicitta.R;

import hu.meldalio.futotars.util.UiHelper;
import hu.meldalio.futotarsbackend.model.User;

import java.io.ByteArrayOutputStream;
import java.io.Serializable;

public class UserProfileModel extends User implements Parcelable, Serializable {
    /**
     * Copies all eleven fields through the User setters, including id and email, even though
     * equalsProfile ignores those two.
     */
    public UserProfileModel(UserProfileModel original) {
        this.setBirthYear(original.getBirthYear());
        this.setEmail(original.getEmail());
        this.setGenderEnum(original.getGenderEnum());
        this.setGirth(original.getGirth());
        this.setHeight(original.getHeight());
        this.setId(original.getId());
        this.setName(original.getName());
        this.setProfilePicture(original.getProfilePicture());
        this.setSportsBackground(original.getSportsBackground());
        this.setWeeklyActivityEnum(original.getWeeklyActivityEnum());
        this.setWeight(original.getWeight());
    }

    /**
     * Default profile for a new session: id 0, empty email, male, born 1988, height 175, girth 80,
     * weight 70, no sports background and weekly activity NO. Name and picture are left unset, so
     * getProfilePictureBitmap falls back to the avatar.
     */
    public UserProfileModel() {
        this.setId(0L);
        this.setBirthYear(1988);
        this.setEmail("");
        this.setGenderEnum(GenderEnumEnum.MALE);
        this.setGirth(80);
        this.setHeight(175);
        this.setSportsBackground(false);
        this.setWeeklyActivityEnum(WeeklyActivityEnumEnum.NO);
        this.setWeight(70);
    }

    /**
     * With no stored picture this decodes the resource whose id UiHelper.resolveThemeResourceId
     * returns for R.attr.anonymAvatar. Otherwise it Base64-decodes the stored string with NO_WRAP,
     * the same flag encodeBitmap uses, and decodes those bytes. BitmapFactory returns null when
     * the bytes are not a decodable image, and Base64.decode throws IllegalArgumentException on
     * malformed input.
     */
    public Bitmap getProfilePictureBitmap(Context context) {
        Bitmap profilePictureBitmap;
        if (this.getProfilePicture() == null) {
            profilePictureBitmap = BitmapFactory.decodeResource(context.getResources(), UiHelper.resolveThemeResourceId(context, R.attr.anonymAvatar));
        } else {
            byte[] decodedBytes = Base64.decode(this.getProfilePicture(), Base64.NO_WRAP);
            profilePictureBitmap = BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length);
        }
        return profilePictureBitmap;
    }

    public void setProfilePictureBitmap(Bitmap bitmap) {
        // A null bitmap leaves the current picture unchanged rather than clearing it.
        if (bitmap==null) return;
        String encodedPhoto = encodeBitmap(bitmap);
        this.setProfilePicture(encodedPhoto);
    }

    /**
     * PNG is lossless, so the quality argument 100 has no effect. NO_WRAP keeps the Base64 result
     * on one line, matching the flag getProfilePictureBitmap decodes with.
     */
    public static String encodeBitmap(Bitmap bitmap) {
        ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteOutputStream);
        byte[] encodedBytes = byteOutputStream.toByteArray();
        return Base64.encodeToString(encodedBytes, Base64.NO_WRAP);
    }

    /**
     * Android calls createFromParcel to rebuild a profile and newArray to allocate arrays; both
     * delegate to the typed helpers inside.
     */
    public static final Parcelable.Creator<UserProfileModel> CREATOR = new Parcelable.Creator() {
        public UserProfileModel readProfile(Parcel profile) {
            return new UserProfileModel(profile);
        }

        @Override
        public Object createFromParcel(Parcel source) {
            return readProfile(source);
        }

        public UserProfileModel[] newProfileArray(int size) {
            return new UserProfileModel[size];
        }

        @Override
        public Object[] newArray(int size) {
            return this.newProfileArray(size);
        }
    };

    /**
     * Reads fields in exactly the order writeToParcel writes them, so adding or reordering a field
     * in only one of the two methods shifts every later read. The sports flag comes back from a
     * byte, where nonzero means true, and the two enums come back as Serializable values.
     */
    protected UserProfileModel(Parcel profile) {
        this.setId(profile.readLong());
        this.setName(profile.readString());
        this.setEmail(profile.readString());
        this.setBirthYear(profile.readInt());
        this.setProfilePicture(profile.readString());
        this.setGirth(profile.readInt());
        this.setHeight(profile.readInt());
        this.setWeight(profile.readInt());
        this.setSportsBackground(profile.readByte()!=0);
        this.setGenderEnum((GenderEnumEnum) profile.readSerializable());
        this.setWeeklyActivityEnum((WeeklyActivityEnumEnum) profile.readSerializable());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Birth year, girth, height and weight are written as plain ints, so a null is replaced by a
     * fixed number (1983, 66, 165 or 53) and comes back non-null. For example, a profile with no
     * height arrives on the other side with height 165. getSportsBackground is unboxed, so it must
     * be non-null.
     */
    @Override
    public void writeToParcel(Parcel target, int flags) {
        target.writeLong(this.getId());
        target.writeString(this.getName());
        target.writeString(this.getEmail());
        target.writeInt(this.getBirthYear()==null?1983:this.getBirthYear());
        target.writeString(this.getProfilePicture());
        target.writeInt(this.getGirth()==null?66:this.getGirth());
        target.writeInt(this.getHeight()==null?165:this.getHeight());
        target.writeInt(this.getWeight()==null?53:this.getWeight());
        target.writeByte((byte)(this.getSportsBackground()?1:0));
        target.writeSerializable(this.getGenderEnum());
        target.writeSerializable(this.getWeeklyActivityEnum());
    }

    /**
     * Boxed values are compared with equals, and two nulls count as equal; enums are compared by
     * identity. Id and email are not compared, so profiles that differ only there are equal. The
     * argument must not be null.
     */
    public boolean equalsProfile(UserProfileModel personalProfile) {
        if (getBirthYear() != null ? !getBirthYear().equals(personalProfile.getBirthYear()) : personalProfile.getBirthYear() != null)
            return false;
        if (getGenderEnum() != personalProfile.getGenderEnum()) return false;
        if (getGirth() != null ? !getGirth().equals(personalProfile.getGirth()) : personalProfile.getGirth() != null)
            return false;
        if (getHeight() != null ? !getHeight().equals(personalProfile.getHeight()) : personalProfile.getHeight() != null)
            return false;
        if (getName() != null ? !getName().equals(personalProfile.getName()) : personalProfile.getName() != null)
            return false;
        if (getProfilePicture() != null ? !getProfilePicture().equals(personalProfile.getProfilePicture()) : personalProfile.getProfilePicture() != null)
            return false;
        if (getSportsBackground() != null ? !getSportsBackground().equals(personalProfile.getSportsBackground()) : personalProfile.getSportsBackground() != null)
            return false;
        if (getWeeklyActivityEnum() != personalProfile.getWeeklyActivityEnum()) return false;
        return getWeight() != null ? getWeight().equals(personalProfile.getWeight()) : personalProfile.getWeight() == null;
    }
}
