/*
 * Loads a package made of a .trfs container plus side files in a directory sharing the same path.
 * The private constructor reads a table of contents at a given offset, decodes each entry into a
 * Poi, an Area or the spatial index tree, and then reads the separate Manifest file. Entries and
 * the manifest share one tag format in which a tag byte's top three bits give the payload width,
 * so parseMapItem handles common tags and skipUnsupportedTag steps over the rest. Categories are
 * loaded from the database once into a static list shared by all archives.
 */
package com.fentarel.android.trfs;

import android.util.Log;

import com.fentarel.android.core.ServiceLocator;
import com.fentarel.android.model.Category;
import com.fentarel.android.orm.DatabaseDispatcher;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.osmdroid.util.GeoPoint;

/*
 * Class repsents tr data storage storage
 */
public class TRArchive {

	private static final int SIGNATURE = 0x54465332;
	private static final String MANIFEST_FILE_NAME = "/Manifest";

	private String _archiveName;
	private MapItem[] _mapItems;
	/**
	 * Used both as a file prefix (path + ".trfs") and as a directory (path + "/Manifest", path +
	 * "/" + stream path).
	 */
	private String _archivePath;
	private int _tocOffset;
	private RTreeNode _rootIndexNode;
	private PackageManifest _manifest;
	/**
	 * Shared across all archives. It is loaded lazily by getCategories, and resetCategories flips
	 * its selection flags.
	 */
	public static ArrayList<Category> allCategories;
	private ArrayList<Category> categories;
	private long mikeId;
	public static final String TRFS_FILE_SUFFIX = ".trfs";
	
	/* marks every known category as selected and clears the audio-only filter */
	public static void resetCategories() {
		if (TRArchive.allCategories != null)
			for (Category aCategory : TRArchive.allCategories)
				aCategory.selected = true;
		Category.isAudioOnly = false;
	}
	
	/**
	 * The per-archive list is built once and keeps only the categories whose categoryId appears on
	 * at least one of this archive's map items.
	 */
	public ArrayList<Category> getCategories(){
		if(TRArchive.allCategories == null){
			ServiceLocator locator = ServiceLocator.getInstance();
			DatabaseDispatcher dbDispatcher = locator.getService(DatabaseDispatcher.class);
			TRArchive.allCategories = dbDispatcher.getEntities(Category.class); 
		}
		
		if(categories == null){
			categories = new ArrayList<Category>();
			Set<Object> catIds = new HashSet<Object>();
			for (MapItem aMapItem: _mapItems)
				catIds.add(aMapItem.categoryId);
			for (Category aCategory: allCategories)
				if (catIds.contains(aCategory.categoryId))
					categories.add(aCategory);			
		}

		return categories;
	}
	
	/**
	 * The package format is a UTF directory name, an int file count, and then for each file a long
	 * byte length, a UTF name and the raw bytes. Any failure is logged and reported as false.
	 */
	public static boolean extractPackage(String destinationDirectory, String sourcePackageName){
		try {
			DataInputStream sourceStream = new DataInputStream(new FileInputStream(sourcePackageName));
			String directoryName = sourceStream.readUTF();
			resolveInside(destinationDirectory, directoryName).mkdirs();
			int filesCount = sourceStream.readInt();
			for(int i = 0; i < filesCount; i++){
				long length = sourceStream.readLong();
				String fileName = sourceStream.readUTF();
				File file = resolveInside(destinationDirectory, fileName);
				FileOutputStream fileStream = new FileOutputStream(file.getAbsolutePath());
				byte[] buffer = new byte[8192];
				while(length>0){
					// Copies in chunks of at most 8192 bytes; for example, a 20000-byte entry is
					// read as 8192, 8192 and 3616.
					int readed = sourceStream.read(buffer, 0, (length > buffer.length ? buffer.length : (int)length) );
					length-=readed;
					fileStream.write(buffer, 0, readed);
				}
				fileStream.close();
			}
			sourceStream.close();
		} catch (FileNotFoundException ex) {
			Log.e("Fentarel", "TRFS package not found", ex);
			return false;
		} catch (Throwable tx) {
			Log.e("Fentarel", "Error extracting TRFS package", tx);
			return false;
		}
		return true;
	}
	
	/**
	 * Canonicalises both paths, so a name such as "../x" resolves outside the base and throws
	 * IOException, which extractPackage turns into false.
	 */
	private static File resolveInside(String baseDirectory, String name) throws IOException {
		File base = new File(baseDirectory, ".").getCanonicalFile();
		File file = new File(baseDirectory, name).getCanonicalFile();
		String basePath = base.getPath();
		// The trailing separator stops "/data/pkg" from prefix-matching "/data/pkg2/x".
		if (!basePath.endsWith(File.separator))
			basePath += File.separator;
		if (!file.equals(base) && !file.getPath().startsWith(basePath))
			throw new IOException("Invalid entry name in TRFS package: " + name);
		return file;
	}
	
	/**
	 * Uses strict comparisons against the root index box, so a point lying exactly on an edge is
	 * reported as outside. This requires the SpatialIndex entry to have been read.
	 */
	public Boolean boxContains(GeoPoint richMapCentralGeoPoint) {
		return richMapCentralGeoPoint.getLatitudeE6() > this._rootIndexNode.boundinBox[0].getLatitudeE6() &&
				richMapCentralGeoPoint.getLatitudeE6() < this._rootIndexNode.boundinBox[1].getLatitudeE6() &&
				richMapCentralGeoPoint.getLongitudeE6() > this._rootIndexNode.boundinBox[0].getLongitudeE6() &&
				richMapCentralGeoPoint.getLongitudeE6() < this._rootIndexNode.boundinBox[1].getLongitudeE6();
	}
	
	public TRArchive(){
	}
	
	/**
	 * The order matters: the table of contents supplies the descriptors that readFiles needs, and
	 * the manifest is read from its own file afterwards.
	 */
	private TRArchive(String archivePath, int tocOffset) throws Exception{
		this._archivePath = archivePath;
		this._tocOffset = tocOffset;
		
		TRFileDescriptor[] fileDescriptors = readTOC();
		
		readFiles(fileDescriptors);
		
		readManifest();
	}
	
	public String getArchiveName(){
		return _archiveName;
	}
	
	public String getArchivePath(){
		return _archivePath;
	}
	
	private void readFiles(TRFileDescriptor[] fileDescriptors) throws Exception{
		
		ArrayList<MapItem> mapItems = new ArrayList<MapItem>();
		for (TRFileDescriptor fileDescriptor: fileDescriptors){
			// The index entry becomes the tree root rather than a map item.
			if(fileDescriptor.name.equals("SpatialIndex")){
				parseRTree(fileDescriptor);
				continue;
			}
			DataInputStream fileStream = openFile(fileDescriptor);
			// The first byte selects the item kind: 0 is a Poi, 1 an Area, 2 and 3 the same kinds
			// marked as advertisements. Any other value leaves the entry out of the item list.
			int mapItemType = fileStream.readUnsignedByte();
			MapItem mapItem = null;
			
			switch (mapItemType) {
			case 0x00: //poi
				mapItem = new Poi();
				break;

			case 0x01: //area
				mapItem = new Area();
				break;

			case 0x02: //advertisment
				mapItem = new Poi();
				mapItem.isAdvertisment = true;
				break;

			case 0x03: //advertisment
				mapItem = new Area();
				mapItem.isAdvertisment = true;
				break;

			default:
				continue;
			}
			
			// Entry names look like "42.mf", which gives 42. Any other form throws
			// NumberFormatException out of the constructor.
			mapItem.manifestId = Integer.parseInt(fileDescriptor.name.replace(".mf", ""));
			
			int tagType = 0;			
			// Tags are read until the entry's stream ends. Shared tags go to parseMapItem, and the
			// kind-specific cases below cast on the assumption that the tag matches the item's
			// kind.
			while(true){
				try {
					tagType = fileStream.readUnsignedByte();	
				} catch (EOFException ex) {
					break;
				}
				
				if (parseMapItem(tagType, fileStream, mapItem))
					continue;
			
				switch (tagType) {
				case 0: //pointCount
					((Area)mapItem).pointCount = fileStream.readUnsignedByte();
					break;

				case 69:
					break;

				case 70:
					break;

				case 64: //size
					((Area)mapItem).size  = fileStream.readInt();
					break;
					
				// Tag 96 holds the single position of a Poi; tag 97 adds one polygon vertex to an
				// Area each time it appears.
				case 96:
					((Poi)mapItem).position = parseCoordinates(fileStream) ;
					break;

				case 97:
					Area area = ((Area)mapItem);
					area.points.add(parseCoordinates(fileStream));
					break;

				case 130: //link
					mapItem.link = fileStream.readUTF();		
					break;
					
				default:
					skipUnsupportedTag(tagType, fileStream);
					break;
				}
			}
			
			fileStream.close();
			mapItems.add(mapItem);
		}
		this._mapItems = new MapItem[mapItems.size()];
		for (int i = 0; i < this._mapItems.length; i++)
			this._mapItems[i] = mapItems.get(i);
	}
	
	private void parseRTree(TRFileDescriptor fileDescriptor) throws Exception{
		
		// A fresh root is created on each call, so only the last SpatialIndex entry is kept.
		this._rootIndexNode = new RTreeNode();
		
		DataInputStream fileStream = openFile(fileDescriptor);
	
		// Skips a header of two shorts and one byte before the root node.
		fileStream.readUnsignedShort();
		fileStream.readUnsignedShort();
		
		fileStream.readUnsignedByte();
		
		readNode(fileStream, this._rootIndexNode);
	}

	/**
	 * Each node begins with two coordinate pairs, its box corners, followed by a byte. When the
	 * byte's low two bits are zero the node is a leaf whose type is the byte shifted right by two;
	 * for example, 4 gives type 1, AREA. Otherwise a child count follows, and the children are
	 * read recursively at one greater depth.
	 */
	private void readNode(DataInputStream fileStream, RTreeNode rootIndexNode) throws Exception {

		rootIndexNode.boundinBox = new GeoPoint[2];
		rootIndexNode.boundinBox[0] = parseCoordinates(fileStream);
		rootIndexNode.boundinBox[1] = parseCoordinates(fileStream);

		int pointCount = fileStream.readUnsignedByte();
		if((pointCount & 3) == 0){ //no sub nodes
			rootIndexNode.type = pointCount >> 2;
			rootIndexNode.mapItemId = fileStream.readUnsignedShort();
			
			if (rootIndexNode.type == RTreeNode.POI || rootIndexNode.type == RTreeNode.AD_POI){
				// A leaf's coordinates are read only to advance the stream; they are not stored.
				parseCoordinates(fileStream); 
				rootIndexNode.name = fileStream.readUTF();
			}
			else{
				int polypointNumber = fileStream.readUnsignedByte();
				for (int pn = 0; pn < polypointNumber; pn++){
					parseCoordinates(fileStream);
				}
				rootIndexNode.name = fileStream.readUTF(); 
			}
		}
		else{ //read sub nodes
			int nodesCount = fileStream.readUnsignedByte();
			for (int i = 0; i < nodesCount; i++){
				RTreeNode childNode = new RTreeNode();
				childNode.depth = rootIndexNode.depth + 1;
				rootIndexNode.nodes.add(childNode);
				readNode(fileStream, childNode);
			}

		}
	}
	
	/**
	 * Returns true when the tag is common to all items and has been consumed, so callers fall
	 * through to their own switch only for the other tags.
	 */
	private static boolean parseMapItem(int tag, DataInputStream fileStream, MapItem mapItem) throws Exception{
		
		boolean result = true;
		
		switch (tag) {
		
		case 128://name
			mapItem.name = fileStream.readUTF();
			break;
			
		case 34://CategoryId
			mapItem.categoryId = fileStream.readUnsignedShort();
			break;
			
		case 129://description
			mapItem.description = fileStream.readUTF();
			break;
			
		case 131://copyright
			mapItem.copyright = fileStream.readUTF();
			break;
			
		case 160://mapItemId
			mapItem.mapItemId = fileStream.readLong();	
			break;
						
		case 134://InfoText
			mapItem.infoText = fileStream.readUTF();			
			break;
						
		case 1://ClipCount
			int clipCount = fileStream.readUnsignedByte();
			mapItem.clipCount = clipCount;
			break;
			
		case 2://ExtraImagesCount
			int extraImagesCount = fileStream.readUnsignedByte();
			mapItem.extraImagesCount = extraImagesCount;
			break;
						
		case 32://ImageId
			int imageId = fileStream.readUnsignedShort();
			mapItem.imageId = imageId;
			break;
						
		case 35: //ExtraImagesIds
			int extraImageId = fileStream.readUnsignedShort();			
			mapItem.imageIds.add(extraImageId);
			break;
			
		default:
			result = false;
			break;
		}
		return result;
	}

	private void skipUnsupportedTag(int tag, DataInputStream fileStream) throws IOException {
		// The tag's top three bits give the payload width: for example, 70 >> 5 is 2, which means
		// an int, and 128 >> 5 is 4, which means a UTF string. Widths 6 and 7 read nothing.
		int type = tag >> 5;
		switch (type) {
		case 0:
			fileStream.readUnsignedByte();
			break;

		case 1:
			fileStream.readUnsignedShort();
			break;

		case 2:
			fileStream.readInt();
			break;

		case 3:
			fileStream.readLong();
			break;

		case 4:
			fileStream.readUTF(); 
			break;

		case 5:
			fileStream.readLong(); 
			break;

		default:
			break;
		}
	}
	
	/**
	 * Each call opens a new stream on the .trfs file and wraps it in LengthInputStream with the
	 * entry's offset and length. The caller must close it.
	 */
	public DataInputStream openFile(TRFileDescriptor fileDescriptor) throws IOException{
		DataInputStream fileStream = new DataInputStream(new FileInputStream(getArchivePath() + TRFS_FILE_SUFFIX));
		fileStream = new DataInputStream(new LengthInputStream(fileStream, fileDescriptor.offset, fileDescriptor.length));	
		return fileStream;		
	}
	
	/**
	 * Returns null rather than an empty array. Static attributes are set lazily, once per item, on
	 * the first access.
	 */
	public MapItem[] getMapItems(){
		if (this._mapItems.length == 0)
			return null;
		for (MapItem aMapItem: _mapItems)
			if ( !aMapItem.isAttributesSet())
				aMapItem.setStaticAttributes(this);
		return this._mapItems;
	}
	
	public RTreeNode getNode(int mapItemId){	
		return findNode(this._rootIndexNode, mapItemId);
	}

	/**
	 * Searches depth-first and returns the first match. Structure nodes keep mapItemId -1, so
	 * getNode(-1) can return a structure node. Returns null when no index was loaded.
	 */
	private RTreeNode findNode(RTreeNode parent, int mapItemId) {
		if (parent == null)
			return null;		
		if (parent.mapItemId == mapItemId)
			return parent;
		
		for ( RTreeNode node: parent.nodes){
			RTreeNode expectedNode = findNode(node, mapItemId);
			if (expectedNode != null)
				return expectedNode;
		}
		
		return null;
	}

	/**
	 * Skips to the TOC offset, then reads the archive name, an int count and a list of (int
	 * offset, int length, UTF name) entries. A short skip aborts loading.
	 */
	private TRFileDescriptor[] readTOC() throws Exception {		
		DataInputStream fileStream = new DataInputStream(new FileInputStream(getArchivePath() + TRFS_FILE_SUFFIX));
		if (fileStream.skip(this._tocOffset) != this._tocOffset)
			throw new Exception("Cant read TOC");
		
		_archiveName = fileStream.readUTF();

		int filesCount = fileStream.readInt();

		TRFileDescriptor[] fileDescriptors = new TRFileDescriptor[filesCount];
		for (int i = 0; i < filesCount; i++){
			TRFileDescriptor fileDescriptor = new TRFileDescriptor();
			fileDescriptor.offset = fileStream.readInt();
			fileDescriptor.length = fileStream.readInt();
			fileDescriptor.name = fileStream.readUTF();
			fileDescriptors[i] = fileDescriptor; 
		}
				
		return fileDescriptors;
	}
	
    /**
     * The manifest must start with the byte 0xFF and then uses the same tag stream as entries,
     * ending at end of file.
     */
    private void readManifest() throws Exception{
    	File manifestFile = new File(getArchivePath() + MANIFEST_FILE_NAME);
        if(!manifestFile.exists())
        	throw new Exception("Package manifest not found");
        
		DataInputStream fileStream = new DataInputStream(new FileInputStream(manifestFile.getAbsolutePath()));
		int id = fileStream.readUnsignedByte();
		
		if (id != 0xFF)	
			 throw new Exception("Invalid package manifest");
		
		this._manifest = new PackageManifest();
		
		int tagType = 0;			
		while(true){
			try {
				tagType = fileStream.readUnsignedByte();	
			} catch (EOFException ex) {
				return;
			}
			
			// PackageManifest is a MapItem, so shared tags such as the name fill it as well.
			if (parseMapItem(tagType, fileStream, getManifest()))
				continue;
		
			switch (tagType) {
			case 65: //LFSR0
				getManifest().lfsr0 = fileStream.readInt();
				break;

			case 66: //LFSR1
				getManifest().lfsr1 = fileStream.readInt();
				break;

			case 67: //LFSR2
				getManifest().lfsr2 = fileStream.readInt();
				break;

			// Tag 98 holds the south-west corner and tag 99 the north-east corner.
			case 98: 
				PackageManifest manifest = getManifest();
				manifest.boxSw = parseCoordinates(fileStream);
				break;

			case 99: 
				manifest = getManifest();
				manifest.boxNe = parseCoordinates(fileStream);
				break;
				
			default:
				skipUnsupportedTag(tagType, fileStream);
				break;
			}
		}
    }
	
	/**
	 * Stored values are divided by 10 to get GeoPoint's E6 units; for example, 523456789 becomes
	 * 52345678, which is 52.345678°.
	 */
	private static GeoPoint parseCoordinates(DataInputStream fileStream) throws Exception {
		int latitude = fileStream.readInt(); 
		int longtitude = fileStream.readInt();  

		return new GeoPoint(latitude/10, longtitude/10);
	}

	/**
	 * The path is relative to the archive directory. Failures are logged and yield null, so
	 * callers must check the result.
	 */
	public LfsrStream openMp3Stream(String relativeStreamPath) {
       	File mapItemFile = new File(getArchivePath() + "/" + relativeStreamPath);
	
       	LfsrStream lfsrStream;
		try {
			lfsrStream = new LfsrStream(new FileInputStream(mapItemFile.getAbsolutePath()), getManifest().lfsr0, getManifest().lfsr1, getManifest().lfsr2);
		} catch (Exception e) {
			Log.e("Fentarel", "Error opening mp3 stream", e);
			lfsrStream = null;
		}
		return lfsrStream;
	}
	
	/**
	 * Goes through getMapItems, so static attributes are also set before each item is reset.
	 */
	public void resetGuideForPlay() {
		if (getMapItems() != null)
			for (MapItem aMapItem: getMapItems())
				aMapItem.reset();
	}
	
	public PackageManifest getManifest(){
		return this._manifest;
	}
}
