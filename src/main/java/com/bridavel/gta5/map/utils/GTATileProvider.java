package com.bridavel.gta5.map.utils;

import android.content.res.AssetManager;
import android.util.SparseArray;

import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileProvider;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class GTATileProvider implements TileProvider {
	
	public static final int MAP_ATLAS = 1;
	public static final int MAP_SAT = 2;
	public static final int MAP_ROAD = 3;
	public static final int MAP_UV = 4;

	// Tile dimensions for all GTA tiles
	private static final int TILE_WIDTH = 256;
	private static final int TILE_HEIGHT = 256;

	private static SparseArray<Coord> TILE_ZOOMS = new SparseArray<Coord>() {{
		put(0, new Coord(0,  0));
		put(1, new Coord(0,  0));
		put(2, new Coord(1,  1));
		put(3, new Coord(2,  2));
		put(4, new Coord(4,  5));
		put(5, new Coord(9, 10));
		put(6, new Coord(20, 20));
		put(7, new Coord(41, 41));
	}};
	
	private Tile baseTile;
	protected AssetManager mAssets;
	protected int mapType;
	
	public GTATileProvider(AssetManager assetManager, int mapType) {
		mAssets = assetManager;
		this.mapType = mapType;
		baseTile = new Tile(TILE_WIDTH, TILE_HEIGHT,
				getTileImage(0, 0, 7));
	}
	
	@Override
	public Tile getTile(int x, int y, int zoom) {
		Tile tile;

		if( hasTile(x, y, zoom) ) { //Attempt to load asset if has attribute is true
			byte[] image = getTileImage(x, y, zoom);
			//If image fails to load, load fallback, otherwise load image
			tile = ( image == null ) ? baseTile : new Tile(TILE_WIDTH, TILE_HEIGHT, image);
		}
		else { //Load blank or fallback asset
			tile = baseTile;
		}
		
		return tile;
	}
	
	private byte[] getTileImage(int x, int y, int zoom) {
		
		byte[] buffer = null;
		InputStream inStream = null;
		ByteArrayOutputStream outputStream = null;
		
		try {
			// Call method to get InputStream from correct asset folder
			inStream = getTileIS(x, y, zoom);
			outputStream = new ByteArrayOutputStream();
			
			byte[] data = new byte[BUFFER_SIZE];
			int nRead;
			//Iterate through correct size and write to OutputStream
			while ((nRead = inStream.read(data, 0, data.length)) != -1)
				outputStream.write(data, 0, nRead);

			outputStream.flush();
			buffer = outputStream.toByteArray();

		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if (inStream != null)
				try {
					inStream.close();
				} catch (Exception e) {
				}
			if (outputStream != null)
				try {
					outputStream.close();
				} catch (Exception e) {
				}
		}
		
		return buffer;
	}

	private static final int BUFFER_SIZE = 16 * 1024;
	
	/**
	 * 
	 * @param x X of tile to retrieve
	 * @param y Y of tile to retrieve
	 * @param zoom zoom level of tile to retrieve
	 * @return Tile InputStream from correct asset folder
	 * @throws IOException
	 */
	protected InputStream getTileIS(int x, int y, int zoom) throws IOException {
		InputStream inStream;

		switch (mapType) {
			case MAP_ATLAS: inStream = mAssets.open("map/Atlas/" + zoom + "-" + x
					+ "_" + y + ".png");
				break;
			case MAP_SAT: inStream = new BufferedInputStream(new FileInputStream( TileDownloadManager.getTileDirPath("Satellite")+zoom+"-"+x+"_"+y+".png") );
				break;
			case MAP_ROAD: inStream = new BufferedInputStream(new FileInputStream(TileDownloadManager.getTileDirPath("Road")+zoom+"-"+x+"_"+y+".png"));
				break;
			case MAP_UV: inStream = new BufferedInputStream(new FileInputStream( TileDownloadManager.getTileDirPath("UV")+zoom+"-"+x+"_"+y+".jpg") );
				break;
			default: inStream = mAssets.open("map/Atlas/" + zoom + "-" + x + "_"
					+ y + ".png");
		}

		return inStream;
	}
	
	/**
	 * 
	 * @param x X of tile to retrieve
	 * @param y Y of tile to retrieve
	 * @param zoom zoom level of tile to retrieve
	 * @return true if tile should have an asset for loading, false if otherwise
	 */
	protected boolean hasTile(int x, int y, int zoom) {
		//If x or y values are larger than those of tiles available in asset folder return false
		return (x > TILE_ZOOMS.get(zoom).x || y > TILE_ZOOMS.get(zoom).y) ? false : true;
	}

	/**
	 * Utility class to store a coordinate pair
	 */
	static class Coord {
		int x, y;
		public Coord(int x, int y) { this.x = x; this.y = y; }
	}
}
