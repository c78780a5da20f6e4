package it.codegen.mobile.dialogtraveller.music.util;

/**
 * A track handed to the players: its id, the music server's id of it, its name, artist and
 * number. A live stream track has id 0 and the stream's current title and artist.
 */
public class Track implements MusicItem {

	private long id, serverId;
	private String name, artist;
	private int trackNumber;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public long getServerId() {
		return serverId;
	}

	public void setServerId(long serverId) {
		this.serverId = serverId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getArtist() {
		return artist;
	}

	public void setArtist(String artist) {
		this.artist = artist;
	}

	public void setTrackNumber(int trackNumber) {
		this.trackNumber = trackNumber;
	}
}
