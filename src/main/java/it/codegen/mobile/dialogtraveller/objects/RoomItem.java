package it.codegen.mobile.dialogtraveller.objects;

/**
 * A room type of a price reply, the group row over its board bases (BBItem): its name, code,
 * lowest per-night price as shown ("NA" when unknown) and a selection flag.
 */
public class RoomItem {

	private String roomName, roomCode, lowestPrice;
	private boolean isSelected;

	public String getRoomName() {
		return roomName;
	}

	public void setRoomName(String roomName) {
		this.roomName = roomName;
	}

	public String getRoomCode() {
		return roomCode;
	}

	public void setRoomCode(String roomCode) {
		this.roomCode = roomCode;
	}

	public String getLowestPrice() {
		return lowestPrice;
	}

	public void setLowestPrice(String lowestPrice) {
		this.lowestPrice = lowestPrice;
	}

	public boolean isSelected() {
		return isSelected;
	}

	public void setSelected(boolean isSelected) {
		this.isSelected = isSelected;
	}
}
