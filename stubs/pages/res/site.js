document.write('<p class="note">Served by the search-engine stand-in.</p>');
