/*
 * Holds one weather reading (wind, temperature, humidity and pressure) together with its position,
 * author and picture data, and converts it to and from JSON and an Android Parcel. Every boxed
 * field may be null, and the has methods test for that, so callers can tell an absent value from
 * zero. A local id is set when the Measure comes from the SQLite store, and an id when a remote id
 * is known. JSON reading uses the keys id and created_at, while toJson writes remoteid and
 * createdAt. Dates cross each conversion as text in one zoned pattern, so the writing side and the
 * reading side must agree on it.
 */
package ch.galmevel.windoo.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.format.DateUtils;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

public class Measure implements Parcelable {
	
	/**
	 * Remote id; it stays null until one is known, and isPublished tests exactly that.
	 */
	private Integer id;
	/**
	 * Row id in the local SQLite table, filled by MeasuresDataSource when it reads a row and
	 * tested by isMyMeasure.
	 */
	private Integer localId;
	private Date createdAt;
    private Double wind;
    private Double temperature;
    private Double humidity;
    private Double pressure;
	
	private Double latitude;
    private Double longitude;
    private Float orientation;
    private Float accuracy;
    private Double altitude;
    private Float speed;
    private String nickname;
    private String email;
    private String pictureGuid;
    private Integer timezone;
    
    /**
     * One formatter per instance, with an RFC 822 offset such as +0100; seconds are the finest
     * unit kept, so milliseconds are lost on every text round trip.
     */
    private SimpleDateFormat dbDateFormat;
	
	public Measure(){
	    dbDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ssZ");
	}
	
	/**
	 * Null fields produce no key, since put with a null value removes the mapping. Any exception,
	 * such as a null createdAt reaching format, is logged and makes the result null, so callers
	 * must handle null.
	 */
	public JSONObject toJson(){
		JSONObject jsonObject = null;
		try {
			jsonObject = new JSONObject();
			jsonObject.put("localid", this.localId);
			jsonObject.put("remoteid", this.id);
			jsonObject.put("accuracy", this.accuracy);
			jsonObject.put("altitude", this.altitude);
			jsonObject.put("speed", this.speed);
			jsonObject.put("latitude", this.latitude);
			jsonObject.put("longitude", this.longitude);
			jsonObject.put("nickname", this.nickname);
			jsonObject.put("email", this.email);
			jsonObject.put("orientation", this.orientation);
			jsonObject.put("pictureGuid", this.pictureGuid);
			// Written under createdAt in the zoned pattern, while fromJson reads created_at
			// instead.
			jsonObject.put("createdAt", dbDateFormat.format(this.createdAt));
			jsonObject.put("wind", this.wind);
			jsonObject.put("temperature", this.temperature);
			jsonObject.put("humidity", this.humidity);
			jsonObject.put("pressure", this.pressure);
			jsonObject.put("timezone", this.timezone);
		} catch (Exception e) {
			Log.e("Measure", "Error when exporting Measure into a JSONObject... "+e.getMessage());
			jsonObject = null;
		} 	
		return jsonObject;
	}
	
	/**
	 * The formatter must exist before fromJson, because fromJson parses the date with it.
	 */
	public Measure(JSONObject json){
	    dbDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ssZ");
	    fromJson(json);
	}
	/**
	 * Reading a JSONObject to fill this Measure
	 * Numeric fields of an unexpected type fall back to a default (via readXXX methods)
	 */
    public void fromJson(JSONObject json){
		// Fields are filled in order and the first failure stops the rest: a missing key makes get
		// throw, so every later field keeps its previous value and the error is only logged.
		try {
			// The cast requires an Integer; a JSON null here throws, so none of the fields after
			// it are set.
			this.id = (Integer) json.get("id");//remote ID
			this.accuracy = this.readFloat(json.get("accuracy"));
			this.speed = this.readFloat(json.get("speed"));
			this.latitude = this.readDouble(json.get("latitude"));
			this.longitude = this.readDouble(json.get("longitude"));
			this.altitude = this.readMeasure(json.get("altitude"));
			this.nickname = this.readString(json.get("nickname"));
			this.orientation = this.readFloat(json.get("orientation"));
			this.pictureGuid = this.readString(json.get("pictureGuid"));
			// readString turns a non-string into the empty string, which parse rejects, so a
			// missing or null created_at also leaves wind and the fields after it unset.
			this.createdAt = dbDateFormat.parse(this.readString(json.get("created_at")));
			
			this.wind = this.readMeasure(json.get("wind"));
            this.temperature = this.readMeasure(json.get("temperature"));
            this.humidity = this.readMeasure(json.get("humidity"));
            this.pressure = this.readMeasure(json.get("pressure"));
            this.timezone = (Integer)json.get("timezone");
        } catch (Exception e) {
            Log.e("Measure", "Error when creating new Measure with a JSONObject... "+e.getMessage());
        }
		
	}

    /**
     * Keeps a Double as it is and widens an Integer, so 12 becomes 12.0; any other type,
     * JSONObject.NULL included, gives null, so the matching has check reports the value as absent.
     */
    private Double readMeasure(Object o) {
        return (o.getClass() == Double.class) ? (Double) o : 
               (o.getClass() == Integer.class) ? new Double(((Integer) o).intValue()) : null;
    }
    /**
     * An unexpected type, such as JSONObject.NULL, gives null, so hasLocation reports false.
     */
    private Double readDouble(Object o) {
        return (o.getClass() == Double.class) ? (Double) o : 
               (o.getClass() == Integer.class) ? new Double(((Integer) o).intValue()) : null ;
    }

    /**
     * Unlike the other readers this returns a primitive, so an unexpected type gives 0 rather than
     * null, and a Float field filled by it reads 0, not null. An Integer 3 becomes 3.0f, and a
     * Double is narrowed to float.
     */
    private float readFloat(Object o) {
        return (o.getClass() == Float.class) ? ((Float)o).floatValue() : 
               (o.getClass() == Integer.class) ? new Float(((Integer) o).intValue()) :
               (o.getClass() == Double.class) ? new Float(((Double) o).floatValue()) :  0 ;
    }
    
    /**
     * Any non-string, JSON null included, gives the empty string, and hasPicture and hasNickname
     * treat that as absent.
     */
    private String readString(Object o) {
        return (o.getClass() == String.class) ? (String)o : "";
    }
	
	/**
	 * True once a remote id is known, whether it came from JSON or was set by the data source.
	 */
	public boolean isPublished(){
	    return this.id != null;
	}
	
	public boolean isMyMeasure(){
	    return this.localId != null;
	}
    public boolean hasPressure(){
        return this.pressure != null;
    }
    public boolean hasHumidity(){
        return this.humidity != null;
    }
	/**
	 * Both null and the empty string count as no picture, because readString maps JSON null to the
	 * empty string.
	 */
	public boolean hasPicture(){
	    return this.pictureGuid != null && !this.pictureGuid.equals("");
	}
	public boolean hasLocation(){
	    return this.latitude != null && this.longitude != null;
	}
    public boolean hasAltitude(){
        return this.altitude != null;
    }
	public boolean hasNickname(){
	    return this.nickname != null && !this.nickname.equals("");
	}
    public boolean hasEmail(){
        return this.email  != null;
    }
    public boolean hasWindSpeed(){
        return getWind() != null ;
    }
    public boolean hasTemperature() {
        return getTemperature() != null;
    }
    public boolean hasTimezone() {
        return timezone != null;
    }
	
	public Date getCreatedAt() {
		return this.createdAt;
	}
	
	public void setCreatedAt(Date createdAt) {
		this.createdAt = createdAt;
	}
	
	public Integer getId() {
		return this.id;
	}
	
	public void setId(Integer id) {
		this.id = id;
	}
	
	public int getLocalId() {
		return this.localId;
	}
	
	public void setLocalId(int localId) {
		this.localId = localId;
	}

    public Double getWind() {
        return wind;
    }

    public void setWind(Double wind) {
        this.wind = wind;
    }
    /**
     * The int overloads here and below convert to Double for callers holding whole numbers, so 5
     * becomes 5.0.
     */
    public void setWind(int wind) {
        this.wind = new Double(wind);
    }

    public Double getTemperature() {
        return temperature;
    }

    public void setTemperature(Double temperature) {
        this.temperature = temperature;
    }
    public void setTemperature(int temperature) {
        this.temperature = new Double(temperature);
    }

    public Double getHumidity() {
        return humidity;
    }

    public void setHumidity(Double humidity) {
        this.humidity = humidity;
    }
    public void setHumidity(int humidity) {
        this.humidity = new Double(humidity);
    }

    public Double getPressure() {
        return pressure;
    }

    public void setPressure(Double pressure) {
        this.pressure = pressure;
    }
    public void setPressure(int pressure) {
        this.pressure = new Double(pressure);
    }

    public Double getLatitude() {
		return this.latitude;
	}
	
	public void setLatitude(Double latitude) {
		this.latitude = latitude;
	}
	
	public Double getLongitude() {
		return this.longitude;
	}
	
	public void setLongitude(Double longitude) {
		this.longitude = longitude;
	}
	
	public Float getOrientation() {
		return this.orientation;
	}
	
	public void setOrientation(Float orientation) {
		this.orientation = orientation;
	}
	
	public Float getAccuracy() {
		return this.accuracy;
	}
	
	public void setAccuracy(Float accuracy) {
		this.accuracy = accuracy;
	}
	
	public Double getAltitude() {
		return this.altitude;
	}
	
	public void setAltitude(Double altitude) {
		this.altitude = altitude;
	}
    public void setAltitude(int altitude) {
        this.altitude = new Double(altitude);
    }
	
	public Float getSpeed() {
		return this.speed;
	}
	
	public void setSpeed(Float speed) {
		this.speed = speed;
	}
	
	public String getNickname() {
		return this.nickname;
	}
	
	public void setNickname(String userIdentifier) {
		this.nickname = userIdentifier;
	}
	
	public String getEmail() {
		return this.email;
	}
	
	public void setEmail(String email) {
		this.email = email;
	}
	
	public String getPictureGuid() {
		return this.pictureGuid;
	}
	
	public void setPictureGuid(String pictureGuid) {
		this.pictureGuid = pictureGuid;
	}
	
	public Integer getTimezone() {
        return this.timezone;
    }
    
    public void setTimezone(Integer timezone) {
        this.timezone = timezone;
    }

	static final String TAG = "Measure";

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// Values go out in a fixed order that Measure(Parcel) reads back in the same order, so any
		// added field must go at the same position in both methods. writeValue tags each value
		// with its type, so null fields survive the trip.
		out.writeValue(id);
		out.writeValue(localId);
		out.writeValue(latitude);
		out.writeValue(longitude);
		out.writeValue(accuracy);
		out.writeValue(speed);
		out.writeValue(altitude);
		out.writeValue(orientation);
		out.writeValue(nickname);
		out.writeValue(email);
		out.writeValue(pictureGuid);
		// The date travels as zoned text, and a null date is written as null.
		out.writeValue(createdAt == null ? null : dbDateFormat.format(createdAt));
		out.writeValue(wind);
		out.writeValue(temperature);
		out.writeValue(humidity);
		out.writeValue(pressure);
		out.writeValue(timezone);
	}
	
	/**
	 * Reads in exactly the order writeToParcel uses, and each cast must match the type written at
	 * that position.
	 */
	private Measure(Parcel in) {
		dbDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ssZ");
		this.id = (Integer) in.readValue(null);
		this.localId = (Integer) in.readValue(null);
		this.latitude = (Double) in.readValue(null);
		this.longitude = (Double) in.readValue(null);
		this.accuracy = (Float) in.readValue(null);
		this.speed = (Float) in.readValue(null);
		this.altitude = (Double) in.readValue(null);
		this.orientation = (Float) in.readValue(null);
		this.nickname = (String) in.readValue(null);
		this.email = (String) in.readValue(null);
		this.pictureGuid = (String) in.readValue(null);
		try {
			// A null date string makes parse throw; the exception is caught here, so createdAt
			// stays null and reading continues with wind.
			this.createdAt = dbDateFormat.parse((String) in.readValue(null));
        } catch (Exception e) {}
        this.wind = (Double) in.readValue(null); 
        this.temperature = (Double) in.readValue(null);
        this.humidity = (Double) in.readValue(null);
        this.pressure = (Double) in.readValue(null);
        this.timezone = (Integer) in.readValue(null);
	}
	
/**
 * Required by Parcelable so the platform can rebuild a Measure, or an array of them, through the
 * private constructor.
 */
public static final Parcelable.Creator<Measure> CREATOR = new Parcelable.Creator<Measure>() {
		public Measure createFromParcel(Parcel in) {
			return new Measure(in);
		}

		public Measure[] newArray(int size) {
			return new Measure[size];
		}
	};

	@Override
	public String toString() {
		String userIdentifier = "";
		if(this.hasNickname()){
			userIdentifier = " / "+nickname;
		}
		// Shows the age relative to now, such as 5 minutes ago, followed by " / " and the nickname
		// when it is non-empty; createdAt must be set for getTime to work.
		return DateUtils.getRelativeTimeSpanString(createdAt.getTime(), new Date().getTime(), 0L)+userIdentifier;
	}

}
