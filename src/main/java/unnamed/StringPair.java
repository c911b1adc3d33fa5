/*
 * Mutable holder for two strings, both null until their setters are called.
 */
package unnamed;

public class StringPair {
	protected String first;
	protected String second;
	
	public StringPair(){}
	
	public void setFirst(String val) {
		this.first = val;
	}
	
	public void setSecond(String val) {
		this.second = val;
	}
	
	public String getFirst(){
		return this.first;
	}
	
	public String getSecond() {
		return this.second;
	}
}
