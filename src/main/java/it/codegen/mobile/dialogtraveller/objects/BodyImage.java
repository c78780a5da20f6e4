package it.codegen.mobile.dialogtraveller.objects;

import java.io.Serializable;

/**
 * Built from a "link|text" string. Both parts are trimmed only when exactly two are present.
 */
public class BodyImage implements Serializable{
	
	private static final long serialVersionUID = -6117233592876014045L;
	
	private String link;
	private String text;
	
	/**
	 * The constructor to get the image string in the format
	 * <link_to_image>|<image_text>.
	 * 
	 * @param imageString The string containing image info.
	 */
	public BodyImage(String imageString){
		// Split image string by the '|' character.
		String[] bodyStringArray = imageString.split("\\|");
		// Because we have to have the url and the text
		if(bodyStringArray.length == 2){
			this.link = bodyStringArray[0].trim();
			this.text = bodyStringArray[1].trim();
			
		} else {
			try{
				// Any other part count keeps only the untrimmed first piece and an empty text. For
				// example, "a|b|c" gives the link "a".
				this.link = bodyStringArray[0];
				this.text = "";
			}catch(Exception e1){
				// Reached when the string holds only separators, such as "|". In that case split
				// returns an empty array, and the whole trimmed string becomes the link.
				this.link = imageString.trim();
				this.text = "";
			}
		}
		
	}
	
	/**
	 * The constructor to get the image string in the format
	 * <link_to_image>|<image_text> with content url prefix.
	 * 
	 * @param imageString The string containing image info.
	 * @param contentPrefix The prefix for the url: <content_news_url>
	 */
	public BodyImage(String imageString, String contentPrefix){
		
		// Split image string by the '|' character.
		String[] bodyStringArray = imageString.split("\\|");
		// Because we have to have the url and the text
		if(bodyStringArray.length == 2){
			// The prefix is added to the link in every branch, including the fallback.
			this.link = contentPrefix + bodyStringArray[0].trim();
			this.text = bodyStringArray[1].trim();
		} else {
			try{
				this.link = contentPrefix + bodyStringArray[0];
				this.text = "";
			}catch(Exception e1){
				this.link = contentPrefix + imageString.trim();
				this.text = "";
			}
		}
		
	}
	
	/**
	 * Getter for the image link.
	 * 
	 * @return The image link as string.
	 */
	public String getLink(){
		return this.link;
	}
	
	/**
	 * Getter for the image text.
	 * 
	 * @return The image text as string.
	 */
	public String getText(){
		return this.text;
	}
	
}
