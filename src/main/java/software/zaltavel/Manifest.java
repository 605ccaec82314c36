/*
 * Holds one permission name as a string constant inside the nested permission class.
 */
package software.zaltavel;

public final class Manifest 
{
	public static final class permission 
	{
		public static final String C2D_MESSAGE = "ecom.connect.permission.C2D_MESSAGE";
	}
}
