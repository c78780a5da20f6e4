/*
 * Serializable map hotspot with a name, a description, two ids, coordinates, a thumbnail path and
 * bitmap, and BodyImage entries. Several setters parse their string input: images are split by
 * commas, coordinates fall back to -1, and thumbnail paths get a content prefix.
 */
package it.codegen.mobile.dialogtraveller.objects;

import android.graphics.Bitmap;

import it.codegen.mobile.dialogtraveller.util.Constants;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class HotspotItem implements Serializable{
	
	private static final long serialVersionUID = 1L;
	
	private List<BodyImage> images = new ArrayList<BodyImage>();
	private String name, description, id, tid, thumbPath;
	private double latitude, longitude;
	private Bitmap thumbBitmap = null;
	
	public List<BodyImage> getImages() {
		return images;
	}
	
	public void setImages(String imagesString) {
		
		try{
			
			// Each comma-separated piece becomes a BodyImage, and the images are appended to the
			// existing list, so a second call adds to the list rather than replacing it. For
			// example, "a.jpg|Beach,b.jpg" adds two images, and the second has empty text.
			String[] bodyImages = imagesString.split(",");
			
			for(int i = 0; i < bodyImages.length; i++){
				
				BodyImage bodyImage = new BodyImage(bodyImages[i]);
				images.add(bodyImage);
				
			}
			
		} catch(Exception e){
			// Reached, for example, when imagesString is null; getImages then returns null.
			images = null;
		}
	}
	
	public String getName() {
		return name;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public double getLatitude() {
		return latitude;
	}
	
	public void setLatitude(String latitudeString) {
		try {
			// A null or unparsable string stores -1.
			this.latitude = Double.parseDouble(latitudeString);
		} catch(Exception e) {
			this.latitude = -1;
		}
	}
	
	public double getLongitude() {
		return longitude;
	}
	
	public void setLongitude(String longitudeString) {
		try {
			this.longitude = Double.parseDouble(longitudeString);
		} catch(Exception e) {
			this.longitude = -1;
		}
	}
	
	public String getDescription() {
		return description;
	}
	
	public void setDescription(String description) {
		this.description = description;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getThumbPath() {
		return thumbPath;
	}

	public void setThumbPath(String thumbPath) {
		// A path containing "http" anywhere is kept as it is. Otherwise it is prefixed, so
		// "img/1.png" becomes Constants.CONTENT_URL + "img/1.png". A null path throws.
		if(thumbPath.contains("http")){
			this.thumbPath = thumbPath;
		} else {
			this.thumbPath =  Constants.CONTENT_URL + thumbPath;
		}
		
	}

	public Bitmap getThumbBitmap() {
		return thumbBitmap;
	}

	public void setThumbBitmap(Bitmap thumbBitmap) {
		this.thumbBitmap = thumbBitmap;
	}

	public String getTid() {
		return tid;
	}

	public void setTid(String tid) {
		this.tid = tid;
	}
	
}
