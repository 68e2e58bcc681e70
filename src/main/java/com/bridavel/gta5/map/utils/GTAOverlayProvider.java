package com.bridavel.gta5.map.utils;

import android.content.res.AssetManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashSet;

public class GTAOverlayProvider extends GTATileProvider {
	
	public static final int OVERLAY_STREETS = 10;
	
	private HashSet<String> tilesAvailable = new HashSet<String>();

	public GTAOverlayProvider(AssetManager assetManager, int mapType) {
		super(assetManager, mapType);
		
		buildTileList();
	}
	
	@Override
	protected boolean hasTile(int x, int y, int zoom) {
		return tilesAvailable.contains( zoom + "-" + x+"_"+y+".png" );
	}
	
	
	/**
	 * 
	 * @param x X of tile to retrieve
	 * @param y Y of tile to retrieve
	 * @param zoom zoom level of tile to retrieve
	 * @return Tile InputStream from correct asset folder
	 * @throws IOException
	 */
	@Override
	protected InputStream getTileIS(int x, int y, int zoom) throws IOException {
		InputStream inStream;

		switch (mapType) {
			case OVERLAY_STREETS: inStream = mAssets.open("map/Streets/" + zoom + "-" + x + "_"
					+ y + ".png");
				break;
			default: inStream = mAssets.open("map/Streets/" + zoom + "-" + x
					+ "_" + y + ".png");
		}

		return inStream;
	}
	
	/**
	 * Builds list of available tiles, used to minimize conditions when loading tiles from assets
	 */
	private void buildTileList() {
		try (BufferedReader br = new BufferedReader(new InputStreamReader( mAssets.open("map/Streets/TileList.txt") ))) {
			
			for( String line = br.readLine(); line!=null; line=br.readLine() )
				tilesAvailable.add( line );
	        
	    } catch (IOException e) {
	        e.printStackTrace();
	    } 
	}

}
