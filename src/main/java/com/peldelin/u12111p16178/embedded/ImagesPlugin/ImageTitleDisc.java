/*
 * Holds one album entry: local image path, title, description, source URL, a refresh flag and a
 * downloaded flag that starts false and is set only by fileDownload. The constructor fills strings
 * with empty text, and addImage always resets the downloaded flag.
 */
package com.peldelin.u12111p16178.embedded.ImagesPlugin;

public class ImageTitleDisc
{
	private String Image;
	private String Title;
	private String Discription;
	private String Url;
	private Boolean download;
	private Boolean Refresh;

	ImageTitleDisc()
	{
		Image = ""; 
		Title = ""; 
		Discription = ""; 
		Url = ""; 
		download = false;
		Refresh = false;
	}
	
	public void setpathFile(String path){
		Image = path;		
	}
	
	public void addImage(String imgpath, String titl, String disc, String url, Boolean refresh)
	{
		Image = imgpath;
		Title = titl;
		Discription = disc;
		Url = url;
		download = false;
		Refresh = refresh;
	}
	public Boolean isFileDownload()
	{
		return download;		
	}
	
	public Boolean isRefresh(){
		return Refresh;
	}

	public void fileDownload()
	{
		download = true;
	}
	public String getUrl()
	{
		return Url;
	}
	public String getImage()
	{
		return Image;
	}

	public String getTitle()
	{
		return Title;
	}

	public String getDisc()
	{
		return Discription;
	}

}
