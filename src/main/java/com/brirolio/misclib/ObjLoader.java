package com.brirolio.misclib;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Vector;

/**
 * Reads an OBJ file into flat arrays with one entry per face vertex. Only the first three vertices
 * of each f line are read, so larger faces are cut down to one triangle.
 */
public final class ObjLoader
{
public final int numFaces;
public final float[] normals;
public final float[] textureCoordinates;
public final float[] positions;

public ObjLoader(final String fileName)
{
    final Vector<Float> objPositions = new Vector<>();
    final Vector<Float> objNormals = new Vector<>();
    final Vector<Float> objTextureCoordinates = new Vector<>();
    final Vector<String> faces = new Vector<>();

    BufferedReader reader = null;

    try
    {
	    reader = new BufferedReader(new InputStreamReader(new FileInputStream(Misc.givefile(fileName))));

        String line;

        while ((line = reader.readLine()) != null)
        {
            // Tokens must be separated by single spaces.
            final String[] parts = line.split(" ");

            // Other keywords such as comments, groups and materials fall through and are ignored.
            switch (parts[0])
            {
                // Vertex Position
                case "v":
                    // Store the x, y, and z coordinates
                    objPositions.add(Float.valueOf(parts[1]));
                    objPositions.add(Float.valueOf(parts[2]));
                    objPositions.add(Float.valueOf(parts[3]));
                    break;
                // Texture Coordinate
                case "vt":
                    // Store the U and V texture coordinates
                    objTextureCoordinates.add(Float.valueOf(parts[1]));
                    objTextureCoordinates.add(Float.valueOf(parts[2]));
                    break;
                // Vertex Normal
                case "vn":
                    // Store the x, y, and z coordinates
                    objNormals.add(Float.valueOf(parts[1]));
                    objNormals.add(Float.valueOf(parts[2]));
                    objNormals.add(Float.valueOf(parts[3]));
                    break;
                // Face
                case "f":
                    // Store the three vertices of the face
                    faces.add(parts[1]);
                    faces.add(parts[2]);
                    faces.add(parts[3]);
                    break;
            }
        }
    }
    catch (final IOException e){
    }
    finally
    {
        try
        {
            if (reader != null)
            {
                reader.close();
            }
        }
        catch (final IOException e)
        {
        }
    }

    // This counts face vertices rather than faces: each f line adds three.
    numFaces = faces.size();

    // Arrays are sized per face vertex. For example, 2 triangles give numFaces 6, so 18 position
    // floats, 12 texture floats and 18 normal floats.
    normals = new float[numFaces * 3];
    textureCoordinates = new float[numFaces * 2];
    positions = new float[numFaces * 3];

    int normalsIndex = 0;
    int textureCoordinateIndex = 0;
    int positionIndex = 0;
    for (final String face : faces)
    {
        // Split the vertex into its position/texture/normal indices
        final String[] parts = face.split("/");

        // Add the position of the vertex to the array
        // Values are indexed, so we need to get the actual value from the list
        final int positionsIndex = (Short.valueOf(parts[0]) - 1) * 3;
        positions[positionIndex++] = objPositions.get(positionsIndex);
        positions[positionIndex++] = objPositions.get(positionsIndex + 1);
        positions[positionIndex++] = objPositions.get(positionsIndex + 2);

        // Add the texture coordinates of the vertex to the array, with V flipped
        // Values are indexed, so we need to get the actual value from the list
        // A vertex without them ("1" or "1//1") keeps 0 in its slots
        if (parts.length > 1 && !parts[1].isEmpty())
        {
        final int textureCoordinatesIndex = (Short.valueOf(parts[1]) - 1) * 2;
        textureCoordinates[textureCoordinateIndex++] = objTextureCoordinates.get(textureCoordinatesIndex);
        // For example, a stored v of 0.25 becomes 0.75.
        textureCoordinates[textureCoordinateIndex++] = 1 - objTextureCoordinates.get(textureCoordinatesIndex + 1);
        }
        else textureCoordinateIndex += 2;

        // Add the normal of the vertex to the array
        // Values are indexed, so we need to get the actual value from the list
        if (parts.length > 2 && !parts[2].isEmpty())
        {
        final int normalIndex = (Short.valueOf(parts[2]) - 1) * 3;
        normals[normalsIndex++] = objNormals.get(normalIndex);
        normals[normalsIndex++] = objNormals.get(normalIndex + 1);
        normals[normalsIndex++] = objNormals.get(normalIndex + 2);
        }
        else normalsIndex += 3;
    }
}
}
