<div id="hamburgermenu" class="hamburger_{$alignment}"></div>
