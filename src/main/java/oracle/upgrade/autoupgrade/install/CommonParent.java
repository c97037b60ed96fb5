package oracle.upgrade.autoupgrade.install;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Class to identify common parent(s) directory, it can have multiple parent directories.
 * Target directories are grouped by their first path component and the longest common
 * parent is computed for each group.
 */
public class CommonParent
{
  private final HashMap<String, String> targetDirectories;

  private final HashMap<String, Integer> parentDirectories = new HashMap<>();

  public CommonParent(HashMap<String, String> targets)
  {
    this.targetDirectories = targets;
  }

  /**
   * Get the parent directories of the target directories, it will segregate and decide what
   * are the common parent and store those into a hash with the number of targets it has, in other words,
   * how many targets belong to that parent directory
   * @return a hashmap with the parent directories
   */
  public HashMap<String, Integer> getCommonParent()
  {
    //Get the list of target directories!
    String[][] generalMatrix = createMatrix();
    //Sift/sort them out in groups, because some could share a parent.
    HashMap<String, List<String[]>> roots = groupMatrix(generalMatrix);
    //Iterate them to find roots
    processRoots(roots);
    //Count how many directories fall into each parent and save it
    countPaths();
    return parentDirectories;
  }

  /**
   * For each root we would add the parent directory, starting from a point and stopping when it branches out.
   *
   * @param roots hashmap containing roots, with targets within them
   */
  private void processRoots(HashMap<String, List<String[]>> roots)
  {
    for (String rootName : roots.keySet())
    {
      //How many children this particular root has
      String[][] tmpMatrix = new String[roots.get(rootName).size()][];
      //List of the children
      int row = 0;
      for (String[] columns : roots.get(rootName))
      {
        //Saving that list so we can find the longest parent in another method
        tmpMatrix[row++] = columns;
      }
      //Adding to the hash of parent directories
      parentDirectories.put(findCommon(tmpMatrix), 0);
    }
  }

  /**
   * We will segregate the matrix landed from list(targets) in parts, grouped by the first
   * path component. The hash will have all the "groups"(parents).
   *
   * @param inputMatrix list of the targets directories, argument a two-dimension string arrays.
   * @return groups
   */
  private HashMap<String, List<String[]>> groupMatrix(String[][] inputMatrix)
  {
    //parent names, number of children, portions of it!
    HashMap<String, List<String[]>> groups = new HashMap<>();

    //Initialize the rows, so each one has its own list
    for (int row = 0; row < targetDirectories.size(); row++)
    {
      //Having the parent names
      //Add them to the hash!
      groups.put(inputMatrix[row][0], new ArrayList<String[]>());
    }

    //Go thru each value in the matrix, we will get value by value
    for (int row = 0; row < targetDirectories.size(); row++)
    {
      //Get the group, which is the first path component
      String groupName = inputMatrix[row][0];
      //Make it point to the right list!
      List<String[]> tmp = groups.get(groupName);
      //Add more values to it! Which are the current split up name.
      tmp.add(inputMatrix[row]);
      //Add that list to the current group
      groups.put(groupName, tmp);
    }

    return groups;
  }

  /**
   * For each list of child directories, try to look at the longest common parent folder, once that's found,
   * move forward on the iteration and index to jump into the next folder.
   * Directories have no real index in them, so you should keep looking for the rows and columns of the matrix.
   *
   * @param matrix list of the children directories, two-dimension string arrays.
   * @return the common parent
   */
  private String findCommon(String[][] matrix)
  {

    int columns = findLongestColumn(matrix);

    StringBuilder sb = new StringBuilder();
    boolean end = false;

    //Use a column as a index
    for (int col = 0; col < columns; col++)
    {
      //Expected string after matching!
      String chunk = null;

      //Use the matrix as a index as well, which is for the rows.
      for (int row = 0; row < matrix.length; row++)
      {
        //Length check to avoid the exception array out of bound, this way we will chose
        //Always the longest as a candidate
        if (col >= matrix[row].length)
          continue;

        //First matches
        if (chunk == null)
        {
          //Make this string part the expected chunk/match.
          chunk = matrix[row][col];
        }
        else if (!matrix[row][col].equals(chunk))
        {
          chunk = null;
          //The paths branch out here, so stop after this column
          end = true;
          break;
        }
      }

      //Append the portion to the result with trailing slash
      if (chunk != null)
      {
        sb.append(chunk).append(File.separator);
      }
      else if (end)
      {
        break;
      }
    }

    if (sb.length() > 0)
    {
      //Remove the last trailing slash
      sb = sb.deleteCharAt(sb.length() - 1);
    }
    return sb.toString();
  }

  /**
   * Finds the longest column, that is the longest branch that a parent could have in terms of
   * checking, so we can match all of it and write it down as the common parent.
   *
   * @param matrix list of the targets directories, to get the longest
   * @return the longest column
   */
  private int findLongestColumn(String[][] matrix)
  {
    int columns = 0;
    for (int row = 0; row < matrix.length; row++)
    {
      if (columns < matrix[row].length)
        columns = matrix[row].length;
    }
    return columns;
  }

  /**
   * Split the target directories by the slash, so we will have array-like per target.
   *
   * @return matrix
   */
  private String[][] createMatrix()
  {
    String[][] matrix = new String[targetDirectories.size()][];
    int row = 0;
    for (String targetHome : targetDirectories.keySet())
    {
      matrix[row++] = targetHome.split(Pattern.quote(File.separator));
    }

    return matrix;
  }

  /**
   * At the end, count how many "children" each parent have and save the number into the HashMap.
   * Based on targetDirectories, update the parentDirectories to count stuff.
   */
  private void countPaths()
  {
    for (String targetDirectory : targetDirectories.keySet())
    {
      for (String parentDirectory : parentDirectories.keySet())
      {
        if (targetDirectory.startsWith(parentDirectory))
        {
          int total = parentDirectories.get(parentDirectory) + 1;
          parentDirectories.put(parentDirectory, total);
        }
      }
    }
  }
}
