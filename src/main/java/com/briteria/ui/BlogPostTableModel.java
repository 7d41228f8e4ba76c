package com.briteria.ui;

import com.briteria.Logger;
import com.briteria.BriteriaApp;
import com.briteria.data.Blog;
import com.briteria.data.BlogPost;
import com.briteria.data.Preferences;
import com.briteria.data.dao.BlogDAO;
import com.briteria.data.dao.BlogPostDAO;
import com.briteria.persistence.HibernateUtil;
import com.briteria.persistence.BriteriaPersistenceException;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.DateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * The TableModel that will be used to display a list of posts for a blog.
 */
public class BlogPostTableModel extends AbstractSortableTableModel implements PropertyChangeListener
{
    private Blog blog;
    private List posts;
    /**
     * -1 means the count is unknown; getRowCount then asks the database and caches the result.
     */
    private int rowCount = -1;
    /**
     * minKnownIndex and maxKnownIndex bound the rows cached in posts. With both at -1, every row
     * index from 0 up lies outside the range, so the first access always loads.
     */
    private int minKnownIndex = -1;
    private int maxKnownIndex = -1;
    /**
     * Rows fetched per query; the requested row sits at offset windowSize / 2 - 1 = 9 in the
     * window.
     */
    private int windowSize = 20;
    private int sortedColumn = 0;
    private int sortDirection = NOT_SORTED;
    private String searchString = null;

    public BlogPostTableModel(Blog blog)
    {
        setBlog(blog);

    }

    /**
     * Method to set a blog as the source of this table model.
     * 
     * @param blog Blog to display the posts for.
     */
    public void setBlog(Blog blog)
    {
        // Setting the same blog again does nothing, so the cache and the listener stay as they
        // are.
        if (this.blog != blog)
        {
            if (this.blog != null)
            {
                this.blog.removePropertyChangeListener(this);
            }
            this.blog = blog;
            if (this.blog != null)
            {
                // We listen for changes on the 'posts' property so we can update the 
                // visualization when the user does a sync
                this.blog.addPropertyChangeListener("posts", this);
            }

            rowCount = -1;
            clearCachedPosts();
            fireTableDataChanged();
        }
    }

    /**
     * Method to ask for refresh attempt of the current resultset that is being displayed.
     */
    public void refresh()
    {
        // Copies are taken because clearCachedPosts resets both bounds to -1; the update event
        // must name the rows that were cached, e.g. 40 to 59.
        int minKnownIndexCopy = minKnownIndex;
        int maxKnownIndexCopy = maxKnownIndex;
        clearCachedPosts();

        fireTableRowsUpdated(minKnownIndexCopy, maxKnownIndexCopy);
    }

    /**
     * When receiving a notification that the data for this table model has changed this method
     * cleans all the caches.
     */
    private void clearCachedPosts()
    {
        minKnownIndex = -1;
        maxKnownIndex = -1;
        rowCount = -1;
        if (null != posts)
        {
            posts.clear();
        }
    }

    /**
     * Method to get the number of rows in the present resultset.
     * 
     * @return Number of rows in the present resultset.
     */
    public int getRowCount()
    {
        // With no blog and no search the table is empty and the database is not touched.
        if (blog == null && searchString == null) return 0;

        if (rowCount == -1)
        {
            // The count is set to 0 before the query, so after a persistence failure it stays 0
            // until the cache is cleared, instead of being queried again on every call.
            rowCount = 0;
            // We have to go to the database to request the post count
            if (searchString != null)
            {
                BlogPostDAO blogPostDAO = new BlogPostDAO();

                blogPostDAO.getSearchPostCount(searchString);
                try
                {
                    rowCount = blogPostDAO.getSearchPostCount(searchString);
                }
                catch (BriteriaPersistenceException e)
                {
                    Logger.error("Unable to get search post count");
                }

            }
            else
            {

                BlogDAO blogDAO = new BlogDAO();
                try
                {
                    rowCount = blogDAO.getPostCount(blog);

                }
                catch (BriteriaPersistenceException e)
                {
                    Logger.error("Unable to get post count");
                }
            }
            // The session is committed and closed whether the count query succeeded or failed.
            HibernateUtil.commitAndClose();
            Logger.debug("Found " + Integer.toString(rowCount) + " posts");
        }
        return rowCount;
    }

    /* (non-Javadoc)
     * @see javax.swing.table.TableModel#getColumnCount()
     */
    public int getColumnCount()
    {
        // We have three columns to display: the status of the posts,
        // the title and the creation date
        return 3;
    }

    /**
     * Loads posts from the database. The range of posts that will be loaded is defined by the
     * windowSize variable and the rowIndex parameter
     * 
     * @param rowIndex The row to load the posts from.
     */
    private void loadPosts(int rowIndex)
    {
        // We want to locate the rowIndex in the middle of the window that we will
        // use to load rows.
        // First we calculate the minKnownIndex

        if (rowIndex - (windowSize / 2 - 1) < 0)
        {
            // Near the top the window is clamped: rowIndex 5 would give 5 - 9 = -4, so the window
            // starts at 0.
            minKnownIndex = 0;
        }
        else
        {
            // With windowSize 20, rowIndex 25 gives 25 - 9 = 16, and the window covers rows 16 to
            // 35.
            minKnownIndex = rowIndex - (windowSize / 2 - 1);
        }
        Logger.debug("Getting posts from row " + Integer.toString(minKnownIndex) + " to "
                + Integer.toString(minKnownIndex + windowSize - 1));
        // Then we get the next windowSize number of rows from the model
        if (searchString != null)
        {
            // This is a search of posts operation
            BlogDAO blogDAO = new BlogDAO();
            // Reattach all the blogs in the session
            for (Iterator iter = BriteriaApp.blogs.iterator(); iter.hasNext();)
            {
                // All application blogs are reattached because search results can belong to any of
                // them.
                Blog blog = (Blog) iter.next();
                blogDAO.reattachBlog(blog);
            }
            
            BlogPostDAO blogPostDAO = new BlogPostDAO();
            if(this.sortDirection == NOT_SORTED)
            {   
                // the whole result list is loaded, from its first row
                minKnownIndex = 0;
                // All matches are loaded at once, so the cached range covers every result and no
                // further load happens until the cache is cleared.
                posts = blogPostDAO.searchPostsByContent(searchString);
            }
            else
            {
                // The direction can be asc, desc
                String direction = null;
                String columnName = null;
                
                // We will sort the whole dataset prior to displaying it
                if(this.sortDirection == ASCENDING)
                {
                    direction = "asc";
                }
                else
                {
                    direction = "desc";
                }
                
                // Then we calculate which column to sort by
                columnName = this.columnToPropertyName(this.sortedColumn);
                // A sorted search fetches only the current window, starting at minKnownIndex.
                posts = blogPostDAO.searchPostsByContentOrdered(searchString, minKnownIndex, windowSize, columnName, direction);
            }
            HibernateUtil.commitAndClose();
        }
        else
        {
            // Reattach to Hibernate session the blog
            BlogDAO blogDAO = new BlogDAO();
            // Hibernate does not allow to have in memory two distinct object instances
            // of the same persistent object. Hence, we synchronize on the blog to avoid
            // the 'reattach' error
            synchronized (blog)
            {
                blogDAO.reattachBlog(blog);
                BlogPostDAO blogPostDAO = new BlogPostDAO();
                if(this.sortDirection == NOT_SORTED)
                {    
                    posts = blogPostDAO.getBlogPosts(blog, minKnownIndex, windowSize);
                }
                else
                {
                    // The direction can be asc, desc
                    String direction = null;
                    String columnName = null;
                    
                    // We will sort the whole dataset prior to displaying it
                    if(this.sortDirection == ASCENDING)
                    {
                        direction = "asc";
                    }
                    else
                    {
                        direction = "desc";
                    }
                    
                    // Then we calculate which column to sort by
                    columnName = this.columnToPropertyName(this.sortedColumn);
                    posts = blogPostDAO.getOrderedBlogPosts(blog, minKnownIndex, windowSize, columnName, direction);
                }
                HibernateUtil.commitAndClose();
                                   
            }
        }
        Logger.debug("Got " + Integer.toString(posts.size()) + " posts.");

        // The upper bound comes from the number of rows actually returned: 7 posts from row 40
        // give 46. With no rows it ends up at minKnownIndex - 1, so the next access loads again.
        maxKnownIndex = minKnownIndex + posts.size() - 1;
        Logger.debug("minKnownIndex = " + Integer.toString(minKnownIndex) + ", maxKnownIndex = "
                + Integer.toString(maxKnownIndex));
    }


    /**
     * Transforms a column index into a property name
     * @param column
     * @return
     */
    private String columnToPropertyName(int column)
    {
        // Column indices follow the order of getColumnName; any other index sorts by creation
        // date.
        String columnName = ""; // by default we sort by date created

        switch (column)
        {
        case 0:
            columnName = "status"; // We sort by status
            break;
        case 1:
            columnName = "title";
            break;
        case 2:
            columnName = "dateCreated";
            break;
        default:
            columnName = "dateCreated"; // by dafult we sort by creation date
        }        
        
        return columnName;
    }

    /**
     * This method returns the BlogPost on a particular row of this table model. If the rowIndex
     * does not have the post cached this method gets the posts from the database.
     * 
     * @param rowIndex The index of the row that we want to obtain the post of.
     * @return BlogPost at the specific row in the table model.
     */
    public BlogPost getValueAt(int rowIndex)
    {
        // If there is no blog associated with this model and no search, we return null
        if (blog == null && searchString == null)
        {
            return null;
        }

        // Rows outside the cached window trigger a load. Afterwards the row must fall inside what
        // was returned, or posts.get throws IndexOutOfBoundsException.
        if (rowIndex < minKnownIndex || rowIndex > maxKnownIndex)
        {
            loadPosts(rowIndex);
        }
        // Then we return the row needed
        return (BlogPost) posts.get(rowIndex - minKnownIndex);
    }

    /* (non-Javadoc)
     * @see javax.swing.table.TableModel#getValueAt(int, int)
     */
    public Object getValueAt(int rowIndex, int columnIndex)
    {
        // If there is no blog associated with this model and no search, we return null
        if (blog == null && searchString == null)
        {
            return null;
        }

        if (rowIndex < minKnownIndex || rowIndex > maxKnownIndex)
        {
            loadPosts(rowIndex);
        }
        // Then we return the row needed
        BlogPost bp = (BlogPost) posts.get(rowIndex - minKnownIndex);

        Object datum = null;
        switch (columnIndex)
        {
        case 0:
            // A status other than DRAFT or POSTED leaves the cell null.
            switch (bp.getStatus())
            {
            case BlogPost.DRAFT:
                datum = UIUtils.getIcon("draft");
                ((ImageIcon) datum).setDescription(UIUtils.getStringsBundle().getString("draft"));
                break;
            case BlogPost.POSTED:
                datum = UIUtils.getIcon("published");
                ((ImageIcon) datum).setDescription(UIUtils.getStringsBundle().getString("published"));
                break;
            }
            break;
        case 1:
            datum = bp.getTitle();
            break;
        case 2:
            // First we get the blogTimeZone
            String blogTimeZone = bp.getBlog().getTimeZone();
            // If the blog time zone is null, we use the time zone from the preferences
            if (null == blogTimeZone)
            {
                // A blog without its own time zone falls back to the application preference.
                blogTimeZone = BriteriaApp.preferences.getString(Preferences.TIMEZONE);
            }

            // We will generate another Date object that has the correct time zone
            datum = new DateWithFormat(bp.getDateCreated(), blogTimeZone);
            break;
        default:
            break;

        }
        return datum;
    }

    /* (non-Javadoc)
     * @see javax.swing.table.TableModel#getColumnName(int)
     */
    public String getColumnName(int column)
    {
        String columnName = null;

        switch (column)
        {
        case 0:
            columnName = UIUtils.getStringsBundle().getString("status");
            break;
        case 1:
            columnName = UIUtils.getStringsBundle().getString("title");
            break;
        case 2:
            columnName = UIUtils.getStringsBundle().getString("date");
            break;
        default:
            columnName = "***Unknown Column***";
            break;
        }
        return columnName;
    }

    /* (non-Javadoc)
     * @see javax.swing.table.AbstractTableModel#isCellEditable(int, int)
     */
    public boolean isCellEditable(int rowIndex, int columnIndex)
    {
        // We will not allow cell editing
        return false;
    }

    /* (non-Javadoc)
     * @see javax.swing.table.AbstractTableModel#getColumnClass(int)
     */
    public Class getColumnClass(int columnIndex)
    {
        Class columnClass = null;
        switch (columnIndex)
        {
        case 0:
            columnClass = Icon.class;
            break;
        case 1:
            columnClass = String.class;
            break;
        case 2:
            // Must match the type that getValueAt returns for column 2.
            columnClass = DateWithFormat.class;
            break;
        default:
            columnClass = null;
            break;

        }

        return columnClass;
    }

    /**
     * Method to get the index of a BlogPost inside the present Model given its unique id.
     * 
     * @param postId The unique post id that we are looking for.
     * @return int The index of the BlogPost inside the Model. -1 if not found.
     */
    public int getIndexOf(String postId)
    {
        // Only the cached window is searched, so a post outside minKnownIndex to maxKnownIndex
        // yields -1 even if it exists. The index returned is absolute: position 3 in a window
        // starting at 40 gives 43.
        int resultIndex = -1;
        BlogPost bp = null;
        // We iterate the posts associated with this Model to find the one with the
        // postId specified
        for (int i = 0; i < posts.size(); i++)
        {
            bp = (BlogPost) posts.get(i);
            if (bp.getPostId().equals(postId))
            {
                resultIndex = minKnownIndex + i;
                break; // We jump out of the loop when we find the postId
            }

        }

        return resultIndex;
    }

    /**
     * This method is called on user requests to refresh the table in a particular sort position.
     * The table will be sorted by the specified column and direction
     * 
     * @param selectedTableColumn The table column that has to be sorted.
     * @param sortType The type of sort that has to be done the data on: ASCENDING, DESCENDING or
     *        NONE.
     */
    public void setSortedColumn(int selectedTableColumn, int sortType)
    {
        int oldColumn = this.sortedColumn;
        int oldSortType = this.sortDirection;
        
        // Set the new parameters
        this.sortedColumn = selectedTableColumn;
        this.sortDirection = sortType;
        
        // If we are dealing with a new sort we clean the cache and refresh
        // the view
        if(oldColumn != selectedTableColumn || oldSortType != sortType)
        {
                // The cache is cleared and the table redrawn only when the column or the direction
                // actually changed.
                clearCachedPosts();
                 fireTableDataChanged();
        }
    }

    /**
     * Method that listen for changes in popery blog.<i>propertyName</i>.
     * When a change is detected the posts are cleared from cache and the
     * view is redrawn.
     * 
     * {@inheritDoc PropertyChangeListener#propertyChange(PropertyChangeEvent)}
     */
    public void propertyChange(PropertyChangeEvent e)
    {
        // Events from a blog that is no longer the current one are ignored.
        if (e.getSource() == blog)
        {
            // If the changes were applied to the blog we clear the cache of posts and we repaint the 
            // table contents
            clearCachedPosts();
            fireTableDataChanged();
        }

    }

    /**
     * Method that will set the query parameters (search string) to the BlogPost Model.
     * This method sets the model in search mode.
     * 
     * @param searchString The query string to use to fetch the posts
     */
    public void setSearchParameters(String searchString)
    {
        this.searchString = searchString;
        
        // When a new search is set the model cache is invalid
        this.clearCachedPosts();
        rowCount = -1;
        // None of the blogs in the set will impact in search mode
        if(this.blog != null)
        {
            // In search mode, changes to the current blog's posts do not refresh the table;
            // clearSearch registers the listener again.
            this.blog.removePropertyChangeListener(this);
        }
        fireTableDataChanged();
    }
    
    /**
     * Removes the searching mode and displays all the entries in the Model for the current Model Blog.
     * If the Blog is null there will not be any post visualized.
     */
    public void clearSearch()
    {
        this.searchString= null;        
        this.clearCachedPosts();        
        rowCount = -1;
        
        if(this.blog != null)
        {
            // This registers for the 'posts' property only, the same as setBlog.
            this.blog.addPropertyChangeListener("posts",this);
        }
        
        fireTableDataChanged(); 
    }
    
    private class DateWithFormat extends Date
    {
        private DateFormat dateFormat;

        {
            // The instance initializer runs before the constructor body, so the format exists when
            // the time zone is set; each date gets its own format because each carries its own
            // time zone.
            dateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
        }

        public DateWithFormat(Date date, String tz)
        {
            // The instant is copied unchanged; only the time zone used for display differs.
            super(date.getTime());
            dateFormat.setTimeZone(TimeZone.getTimeZone(tz));
        }

		public String toString()
		{
			// The text is formatted in the time zone given at construction, not the JVM default.
			return dateFormat.format(this);
		}
    }


}
