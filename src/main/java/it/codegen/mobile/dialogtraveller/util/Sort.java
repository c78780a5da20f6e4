package it.codegen.mobile.dialogtraveller.util;

/***
 * Factory methods to make sorting less awkward to use
 * 
 */
public class Sort {

    /***
     *
     * @return A Comparator for sorting HotelResult objects by star rating
     */
    public static SortByStarRate getByStarRate() {
        // Highest rating first.
        return new SortByStarRate();
    }

    /***
     *
     * @return A Comparator for sorting HotelResult objects by price
     */
    public static SortByPrice getByPrice() {
        // Cheapest first, with negative prices last.
        return new SortByPrice();
    }
    
    /***
    *
    * @return A Comparator for sorting Result objects by name
    */
   public static SortByName getByName() {
       return new SortByName();
   }
   
   /***
   *
   * @return A Comparator for sorting ItineraryDay objects by sequence number
   */
  public static SortBySeqNo getBySeqNo() {
      return new SortBySeqNo();
  }
}
