/*
 * Builds the response window, starts its listener only if the socket opens, then shows the window.
 */
package belranex;

public class BelraNex {
  
  static TResponseFrame window;
  
    public static void main(String[] args) {
      window = new TResponseFrame();
      
      if (window.openListenerSocket()) window.startListener();
      
      window.setVisible(true);
       
    }
    
    
}
